package com.ibm.kc.ui;

import com.ibm.kc.security.SecurityUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Filter to determine if request is for a static resource or for a "kcui" resources (Knowledge Center module).
 * There are two concepts: 
 * 1) Predefined servlet adapters - there are servlet adapters that receive ALL request from the kcui folder (e.g. api), regardless
 * of whether or not they actually exist in the raw directory.
 * 2) Static Resources - Only static resources included as part of the Web Content of the application should be directly served 
 * (e.g. requests from javascript folder).
 * 
 *
 */
public class StaticResourceFilter implements Filter {
	
	/**
	 * Static, so isStaticResource sees what init stored; before init it holds nothing and every
	 * check returns false.
	 */
	private static Set<String> staticFilesInWebContentRoot = new HashSet<String> ();
	private static Set<String> predefinedServlets = new HashSet<String> ();
	private String contextPath;
	
	public StaticResourceFilter() {
    }
    
	public void init(final FilterConfig fc) throws ServletException {
		this.contextPath = fc.getServletContext().getContextPath();
		// For the root context this gives "/", so the substringAfter below also strips the leading
		// slash: "/kc/api/x" under "/kc" gives "api/x".
		if ( ! contextPath.endsWith("/") ) contextPath += "/";
    	// The container lists entries like "/js/" and "/index.html", which are kept as "js" and
    	// "index.html" to match the first path segment.
    	staticFilesInWebContentRoot = removeSlashes(fc.getServletContext().getResourcePaths("/"));
    	
    	predefinedServlets.add("api");
    	predefinedServlets.add("sitemap");
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        String uri = ((HttpServletRequest) request).getRequestURI();
        String path = StringUtils.substringAfter(uri, contextPath);
        // A path with no "/" is kept whole, so "sitemap" alone still matches.
        String prefix = StringUtils.substringBefore(path,"/");
        
        /*
         * Split into three pieces - predefined, static, other.
         */
        if (predefinedServlets.contains(prefix)) {
        	// Predefined servlets get no-cache headers set according to the URI
        	SecurityUtils.setRespNoCacheByURI(uri, (HttpServletResponse)response);
        	
        	// The path is rebuilt as context-relative, with any query string appended to the
        	// forward target.
        	StringBuilder url = new StringBuilder();
        	url.append("/");
        	url.append(path);
    		String qs = ((HttpServletRequest)request).getQueryString();
    		if ( !StringUtils.isEmpty(qs) ) {
    			url.append("?");
    			url.append(qs);
    		}
        	request.getRequestDispatcher(url.toString()).forward(request, response);
        }
        else if (staticFilesInWebContentRoot.contains(prefix)) {
        	chain.doFilter(request, response);
        }
        else {
        	request.getRequestDispatcher("/kcui" + uri).forward(request, response);
        }
    }    
    
    public void destroy() {}

    /*
     * Determines whether the first segment of the given path is a static resource in the web content root.
     */
    public static boolean isStaticResource(String path) {
    	if ( StringUtils.isNotBlank(path) ) {
    		// "/js/app.js" is reduced to "js"; a blank path returns false.
    		path = StringUtils.stripStart(path,"/");
        	path = StringUtils.substringBefore(path, "/");   
        	return staticFilesInWebContentRoot.contains(path);
    	}
    	else {
    		return false;
    	}
    }
    
    private Set<String> removeSlashes(final Set<String> original) {
    	Set<String> set = new HashSet<String> ();
    	for ( Iterator<String> it = original.iterator(); it.hasNext(); ) {
    		String string = it.next();
    		// "/js/" becomes "js"; duplicates collapse in the set.
    		string = StringUtils.stripStart(string,"/");
    		string = StringUtils.substringBefore(string, "/");
    		set.add(string);
    	}
    	return set;
    }
}
