/*
 * Footer settings built by chained setters, each returning this, e.g. new
 * Footer().setBackgroundColor(c).setLinks(l).
 */
package com.ibm.kc.branding;

import java.util.Collection;

public class Footer {
	
	private String backgroundColor;
	private Collection<Link> links;
	
	public Footer setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		return this;
	}
	
	public Footer setLinks(Collection<Link> links)
	{
		this.links = links;
		return this;
	}
	
	/**
	 * A footer link, set the same chained way.
	 */
	public static class Link {
		
		private String title;
		private String href;
		
		public Link setTitle(String title)
		{
			this.title = title;
			return this;
		}
		
		public Link setHref(String href)
		{
			this.href = href;
			return this;
		}
	}
}
