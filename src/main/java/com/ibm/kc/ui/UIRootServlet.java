package com.ibm.kc.ui;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.ContentResource;
import com.ibm.kc.utils.Client;
import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIRootServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(UIRootServlet.class);
	/**
	 * Matches a single path segment with an optional trailing slash, such as "/kc/" or "/foo".
	 */
	private static final Pattern CONTENT_SOURCE_ROOT_PATTERN = Pattern.compile("/([^/]+)/?");
	private static final Pattern IEHS_TOC_PATTERN = Pattern.compile("/([^/]+)/toc");
	private static final Pattern IEHS_TOPIC_PATTERN = Pattern.compile("/([^/]+)/rtopic/.*");
	private static final Pattern IEHS_SEARCH_PATTERN = Pattern.compile("/([^/]+)/search");
	private static final Pattern IEHS_CONTEXT_PATTERN = Pattern.compile("/([^/]+)/context");
	private static final Pattern PARAM_LANG_PATTERN = Pattern.compile("lang=([^&]+)");
	private static final String PARAM_LANG_REGEXP = "lang=([^&]+)";
	private static final String PARAM_LOCALE_REPLACEMENT = "locale=";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		dispatch(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		dispatch(request, response);
	}

	/**
	 * This method controls the dispatching of the request to the "real" UI. If the
	 * request is from a robot, the content servlet will be used. If the request is
	 * from an unsupported browser, the unsupported browser page will be served. If
	 * the request is from a valid browser, the default.jsp page will be served.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void dispatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// IEHS paths are forwarded before agent detection, so robots and unsupported browsers get
		// the same handling there.
		if (handleIEHS(request, response))
			return;
		Client.AgentSupport agentSupport = Client.detectClient(request);
		switch (agentSupport) {
		case ROBOT:
			/*
			 * A robot has been detected (e.g. Googlebot) so perform a forward to content retrieval servlet.
			 * 
			 * If the requested page is the context root, the robot is forwarded to the welcome page
			 * for the requested language. Otherwise the original query string and requested path are
			 * processed to construct the right request parameters.
			 */
			handleRobot(request, response);
			break;

		case UNSUPPORTED:
			/*
			 * This is an unsupported agent for Knowledge Center. Perform a forward to the unsupported.jsp
			 * page which tells the user.
			 */
			request.getRequestDispatcher("/unsupported.jsp").forward(request, response);
			break;

		default:
			/*
			 * Should be a valid browser - check for a content source root, direct content, or perform a forward and render the UI.
			 */
			if (!handleContentSourceRoot(request, response)) {
				if (isDirectContentFileType(request)) {
					forwardToContentApi(request, response);
				} else {
					forwardToKCUI(request, response);
				}
			}
		}
	}

	/**
	 * Forwards to the default page of kcui which is default.jsp (or default_development.jsp
	 * in development mode when requested by cookie). This does NOT send a
	 * browser redirect. Instead, it performs a server-side forward so that the
	 * requested path and query string remain unchanged.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void forwardToKCUI(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// In development mode the cookie kc_source=uncompressed selects default_development.jsp.
		// Without that cookie, default.jsp is used.
		if (KCConfig.getAsBoolean(KCProperties.DEVELOPMENT)) {
			boolean forwarded = false;
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie c : cookies) {
					if ("kc_source".equals(c.getName()) && "uncompressed".equals(c.getValue())) {
						forwarded = true;
						request.getRequestDispatcher("/default_development.jsp").forward(request, response);
						break;
					}
				}
			}
			if (!forwarded) {
				request.getRequestDispatcher("/default.jsp").forward(request, response);
			}
		} else {
			request.getRequestDispatcher("/default.jsp").forward(request, response);
		}
		return;
	}

	/**
	 * If the input path is the root of a content source (e.g. /kc/ or /foo/),
	 * redirect the user to the welcome page for that content source.
	 * 
	 * 
	 * Returns <code>true</code> if a redirect has been sent.
	 * 
	 * @param req
	 * @param resp
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	private boolean handleContentSourceRoot(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final String contextPath = req.getContextPath();
        final String pathInfo = req.getPathInfo();
        // Requires a non-null path info that starts with the context path text. Otherwise
        // substring throws or cuts the wrong prefix.
        final String path = pathInfo.substring(contextPath.length());
        
        if ( Strings.isNotBlank(path) ) {
				final Matcher matcher = CONTENT_SOURCE_ROOT_PATTERN.matcher(path);
				if (matcher.matches() && matcher.groupCount() == 1) {
					final String source = matcher.group(1);
		        	// This attribute is set by the container only on forwarded requests. For
		        	// direct requests it is null and no query is kept.
		        	final String query = (String)req.getAttribute("javax.servlet.forward.query_string");
					
		        	final String homepage = ContentResource.getWelcomePageHref(source);
		        	// A source without a welcome page falls through to the direct-content and UI
		        	// handling.
		        	if ( Strings.isBlank(homepage) ) {
		        		return false;
		        	}
		        	
		        	final StringBuilder sb = new StringBuilder();
					sb.append(contextPath);
					sb.append("/");
					sb.append(source);
					sb.append("/");
					sb.append(homepage);
					
		        	//Keep the original query string
					if ( Strings.isNotBlank(query) ) {
						sb.append("?");
						sb.append(query);
					}
					
					/*
					 * Redirect to a path that includes the context root.
					 */
					resp.sendRedirect(sb.toString());
					return true;
				}
        }
        return false;
	}

	/**
	 * Support for IEHS
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	private boolean handleIEHS(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String contextPath = request.getContextPath();
        final String pathInfo = request.getPathInfo();
        final String path = pathInfo.substring(contextPath.length());
        
        boolean isIEHSRequest = false;
        // Matches "/x/toc", "/x/rtopic/..." and "/x/context" for any single segment x.
        if ( IEHS_TOC_PATTERN.matcher(path).matches() ||
        		IEHS_TOPIC_PATTERN.matcher(path).matches() ||
        		IEHS_CONTEXT_PATTERN.matcher(path).matches()) {
        	isIEHSRequest = true;
        }
        else {
        	//Special handling for search: a source named "search" is not an IEHS request
        	final Matcher matcher = IEHS_SEARCH_PATTERN.matcher(path);
        	if ( matcher.matches() && (matcher.groupCount() == 1) ) {
        		String sourceName = matcher.group(1);
        		// "/foo/search" is forwarded to help, but "/search/search" is not.
        		isIEHSRequest = !"search".equals(sourceName);
        	}
        }
        
        if ( isIEHSRequest ) {
        	final String query = (String)request.getAttribute("javax.servlet.forward.query_string");
        	// Example: "/foo/toc" with query "a=1" forwards to "/api/help/foo/toc?a=1".
        	String dispatchPath = "/api/help" + path;
        	if ( query != null ) {
        		dispatchPath = dispatchPath + "?" + query;
        	}
        	RequestDispatcher dispatcher = request.getRequestDispatcher(dispatchPath);
        	dispatcher.forward(request, response);
        	return true;
        }
        return false;
	}
	
	private void handleRobot(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setAttribute("isRobot", Boolean.TRUE);
		final String contextPath = request.getContextPath();
		final String pathInfo = request.getPathInfo();
		// Path info may contain extraneous slashes at the end of the URL
		final String pathInfoWithoutTrailingSlash = StringUtils.stripEnd(pathInfo, "/");
		final String path = pathInfo.substring(contextPath.length());

		String query = (String) request.getAttribute("javax.servlet.forward.query_string");

		// The user has requested a topic. Default mapping just forwards to content retrieval
		// servlet
		String dispatchPath = "/api/content" + path;

		// The URL is the context path. This block simply forwards to the
		// welcome page, but with respect for the language requested
		if (pathInfoWithoutTrailingSlash.equals(contextPath)) {
			// Extract the request language from query string and map with UI language
			String lang = getLangParameter(query);
			// lang is null when the query has no lang parameter.
			lang = Locales.getUISupportedLanguage(lang);

			// Example: "de" resolves to "/welcome/de/welcome.html", while "en" uses the root file.
			dispatchPath = "en".equals(lang) ?
					// English resources exist in the root directory
					"/welcome/welcome.html"
					// Translations are in appropriate locale subdirectories
					: "/welcome/" + lang + "/welcome.html";

		} else if (query != null) {
			// In every case that it's not the context path, we need to ensure the query
			// string
			// is mapped so that things like sitemaps can figure out what the appropriate
			// language is.
			query = normalizeLangParameter(query);
			// The query is appended only when one was forwarded, so no bare '?' is produced.
			dispatchPath = dispatchPath + "?" + query;

		}
		// All done! Use the servlet to serve the content
		RequestDispatcher dispatcher = request.getRequestDispatcher(dispatchPath);
		dispatcher.forward(request, response);
	}

	/**
	 * Simple method that extracts the lang parameter from the query string and
	 * returns it. Returns null if no parameter is found
	 * 
	 * @param query
	 * @return
	 */
	private String getLangParameter(String query) {
		if (Strings.isNotBlank(query)) {
			Matcher matcher = PARAM_LANG_PATTERN.matcher(query);
			// Only the first lang= value is returned. This pattern always has exactly one group.
			while (matcher.find()) {
				if (matcher.groupCount() == 1) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}

	/**
	 * Simple method for converting parameter iso locales to java locales. For
	 * example, converts lang=zh-CN to locale=zh_CN or lang=pt-BR to locale=pt_BR. Returns the
	 * query string with the replacement (if necessary). If there is no lang
	 * parameter, does nothing.
	 * 
	 * @param query
	 * @return
	 */
	private String normalizeLangParameter(String query) {
		if (Strings.isNotBlank(query)) {
			Matcher matcher = PARAM_LANG_PATTERN.matcher(query);
			// Occurrences are collected first so the query can be modified afterwards
			List<String> occurrences = new ArrayList<String>();
			// Collect the occurrences
			while (matcher.find()) {
				if (matcher.groupCount() == 1) {
					// Convert the language string to a Java locale and add to list
					String uiLocale = matcher.group(1);
					String javaLocale = Locales.of(uiLocale).toString();
					occurrences.add(javaLocale);
				}
			}
			// Replace the stuff in occurrences with the locale parameter
			for (String occurrence : occurrences) {
				// Each replaceFirst rewrites the earliest remaining "lang=". Because "locale="
				// does not match the pattern again, the replacements line up with the collected
				// occurrences in order.
				query = query.replaceFirst(PARAM_LANG_REGEXP, PARAM_LOCALE_REPLACEMENT + occurrence);
			}
		}
		return query;
	}

	/**
	 * Determines if the request can be handled as direct content of the KC,
	 *  such as a CSS, JS, or an image file.
	 * @param request
	 * @return true if the content is considered to be direct Content of the KC
	 * 
	 */
	private boolean isDirectContentFileType(HttpServletRequest request) {
	        final String pathInfo = request.getPathInfo();
	        final String path = pathInfo.substring(request.getContextPath().length());
	        // The length check excludes the bare "/" root.
	        if ( Strings.isNotBlank(path) && path.length() > 1) { 
	        	final int lastSlash = path.lastIndexOf("/");
	        	// Only the last path segment is checked, for example "main.css" from
	        	// "/kc/css/main.css".
	        	final String requestContent = path.substring(lastSlash+1).trim();
	        	LOG.debug("Request's Content: file={}", requestContent);
	        	
	        	String contentFileTypes = KCConfig.get(KCProperties.DIRECT_CONTENT_FILE_TYPES);
	        	if ( contentFileTypes != null ) {
	        		// cleanup the content file types list : remove all whitespace
	        		contentFileTypes = contentFileTypes.replaceAll("\\s", "");
	        		String[] fContentFileTypes = contentFileTypes.split(",");
	        		LOG.debug("Defined DIRECT_CONTENT_FILE_TYPES : count={}, types={}", fContentFileTypes.length, fContentFileTypes);
	        		for ( String contentFileType : fContentFileTypes ) {
	        			// A match is a plain suffix on the lower-cased name. An entry without a
	        			// dot matches any name ending in those letters, and an empty entry (for
	        			// example from a trailing comma) matches every name.
	        			if ( requestContent.toLowerCase().endsWith(contentFileType) ) {
	        				LOG.debug("Request's Content is considered as KC_Content: '{}'", contentFileType);
	        				return true;
	        			}
	        		}
	        	}
	        	LOG.debug("Request's Content not defined as KC_Content");
	        }
	        return false;
	}

	/**
	 * Indicates that a background request content should be forwarded to /api/content
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void forwardToContentApi(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String contextPath = request.getContextPath();
        final String pathInfo = request.getPathInfo();
        final String path = pathInfo.substring(contextPath.length());
		String fwdToPath = "/api/content" + path;
		
		// In every case that it's not the context path, we need to ensure the query string
		// is mapped so that things like sitemaps can figure out what the appropriate language is.
		final String query = (String)request.getAttribute( "javax.servlet.forward.query_string" );
		if ( query != null ) {
			String newQuery = normalizeLangParameter(query);
			fwdToPath = fwdToPath + "?";
			fwdToPath = fwdToPath + newQuery;
		} 
		
		LOG.debug("Forwarding to: {}", fwdToPath);
		
		RequestDispatcher dispatcher = request.getRequestDispatcher( fwdToPath);
        dispatcher.forward(request, response);
	}
}
