/*
 * Holds the branding settings read for one locale: page title, favicon path, welcome and help
 * paths, and optional header, navigation and footer groups. Each setter returns this so calls can
 * be chained, and a field left unset stays null.
 */
package com.ibm.kc.branding;

public class Brand {

	private String title;	
	private String favIcon;	
	private String welcomePath;
	private String helpPath;	
	/**
	 * Header, navigation and footer stay null unless at least one of their keys has a non-blank
	 * value when the branding is read.
	 */
	private Header header;
	private Navigation navigation;
	private Footer footer;
	
	public String getTitle()
	{
		return title;
	}
	
	public Brand setTitle(String title)
	{
		this.title = title;
		return this;
	}
	
	public String getFavIcon()
	{
		return favIcon;
	}
	
	public Brand setFavIcon(String favIcon)
	{
		this.favIcon = favIcon;
		return this;
	}
	
	public String getWelcomePath()
	{
		return welcomePath;
	}
	
	public Brand setWelcomePath(String welcomePath)
	{
		this.welcomePath = welcomePath;
		return this;
	}	
		
	public String getHelpPath()
	{
		return helpPath;
	}
	
	public Brand setHelpPath(String helpPath)
	{
		this.helpPath = helpPath;
		return this;
	}
	
	public Header getHeader()
	{
		return header;
	}
	
	public Brand setHeader(Header header)
	{
		this.header = header;
		return this;
	}
	
	public Navigation getNavigation()
	{
		return navigation;
	}
	
	public Brand setNavigation(Navigation navigation)
	{
		this.navigation = navigation;
		return this;
	}
	
	public Footer getFooter()
	{
		return footer;
	}
	
	public Brand setFooter(Footer footer)
	{
		this.footer = footer;
		return this;
	}	
}
