/*
 * Holds the navigation toc and searchResults strings with chaining setters; either may stay null.
 */
package com.ibm.kc.branding;

public class Navigation {
	
	private String toc;
	private String searchResults;
	
	public String getToc()
	{
		return toc;
	}
	
	public Navigation setToc(String toc)
	{
		this.toc = toc;
		return this;
	}
		
	public String getSearchResults()
	{
		return searchResults;
	}
	
	public Navigation setSearchResults(String searchResults)
	{
		this.searchResults = searchResults;
		return this;
	}
}
