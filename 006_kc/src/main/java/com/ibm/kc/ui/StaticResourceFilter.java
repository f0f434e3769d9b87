/*
 * Routes each request by the first path segment after the context path. The segments "api" and
 * "sitemap" get no-cache headers and are forwarded internally to that same path plus its query
 * string. Names of entries in the web content root pass down the chain unchanged, and everything
 * else is forwarded under "/kcui". init must run first to fill the static name sets, which every
 * instance shares.
 */
package com.ibm.kc.ui;

import com.ibm.kc.security.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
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

public class StaticResourceFilter implements Filter {

	private static Set<String> staticFilesInWebContentRoot = new HashSet<String>();
	private static Set<String> predefinedServlets = new HashSet<String>();
	private String contextPath;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		contextPath = filterConfig.getServletContext().getContextPath();
		// A trailing slash makes substringAfter leave the path without a leading slash, so "/kc"
		// becomes "/kc/" and "/kc/api/x" yields "api/x".
		contextPath = contextPath.endsWith("/") ? contextPath : contextPath + "/"; //$NON-NLS-1$ //$NON-NLS-2$

		String rootPath = filterConfig.getServletContext().getRealPath("/"); //$NON-NLS-1$
		// fall back to the configured folder when the real path is unavailable
		if (rootPath == null) {
			// Used only when the container gives no real path for the root.
			File webContentFolder = new File(filterConfig.getInitParameter("webContentFolder")); //$NON-NLS-1$
			Collections.addAll(staticFilesInWebContentRoot, webContentFolder.list());
		} else {
			File webContentFolder = new File(rootPath);
			Collections.addAll(staticFilesInWebContentRoot, webContentFolder.list());
		}

		predefinedServlets.add("api"); //$NON-NLS-1$
		predefinedServlets.add("sitemap"); //$NON-NLS-1$
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String uri = ((HttpServletRequest)request).getRequestURI();
		String path = StringUtils.substringAfter(uri, contextPath);
		// With no further slash the whole path is the prefix, so "index.html" is matched as a root
		// entry name.
		String prefix = StringUtils.substringBefore(path, "/");
		if (predefinedServlets.contains(prefix)) {
			SecurityUtils.setRespNoCacheByURI(uri, (HttpServletResponse)response);
			StringBuilder url = new StringBuilder();
			url.append("/");
			url.append(path);
			String qs = ((HttpServletRequest)request).getQueryString();
			if (!StringUtils.isEmpty(qs)) {
				url.append("?");
				url.append(qs);
			}
			request.getRequestDispatcher(url.toString()).forward(request, response);
		} else if (staticFilesInWebContentRoot.contains(prefix)) {
			chain.doFilter(request, response);
		} else {
			// The full URI, context path included, is appended, so "/kc/topic" forwards to
			// "/kcui/kc/topic".
			request.getRequestDispatcher("/kcui" + uri).forward(request, response); //$NON-NLS-1$
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Leading slashes are stripped first, so "//css/a.css" checks "css"; blank input returns
	 * false.
	 */
	public static boolean isStaticResource(String path) {
		if (StringUtils.isNotBlank(path)) {
			// remove prefix slashes
			path = StringUtils.stripStart(path, "/");
			// extract first part of path
			path = StringUtils.substringBefore(path, "/");

			return staticFilesInWebContentRoot.contains(path);
		}

		return false;
	}
}
