/*
 * Groups the header's title, logo path and background color; setters return this for chaining, and
 * unset fields stay null.
 */
package com.ibm.kc.branding;

public class Header {
	private String title;	
	private String logo;
	private String backgroundColor;
	
	public String getTitle()
	{
		return title;
	}
	
	public Header setTitle(String title)
	{
		this.title = title;
		return this;
	}
	
	public String getLogo()
	{
		return logo;
	}
	
	public Header setLogo(String logo)
	{
		this.logo = logo;
		return this;
	}
	
	public String getBackgroundColor()
	{
		return backgroundColor;
	}
	
	public Header setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		return this;
	}	
}
