package com.ibm.kc.security;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

/**
 * Response headers that depend on what is asked for.
 */
public final class SecurityUtils {

	// files of books and sitemaps: their writers set their own caching headers
	private static final Pattern CACHEABLE_URI = Pattern.compile(".*/(api/content|api/help/[^/]+/rtopic|sitemap)/.*");

	/**
	 * Tells clients and proxies not to cache the answer, unless the URI asks for a file.
	 */
	public static void setRespNoCacheByURI(String uri, HttpServletResponse response) {
		if (uri == null || !CACHEABLE_URI.matcher(uri).matches()) {
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		}
	}

	private SecurityUtils() {
	}
}
