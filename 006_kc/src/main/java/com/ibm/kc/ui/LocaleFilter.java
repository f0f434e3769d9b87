/*
 * Rewrites the "locale" request parameter through a lookup table loaded once in init from a
 * classpath properties file into a static map. For HTTP requests whose locale value is a key in
 * that map, the chain receives a wrapper that reports the mapped value from getParameter,
 * getParameterMap, getParameterValues and getQueryString. Every other request passes through
 * unchanged. mapUILocale offers the same lookup to other code, returning its input when no mapping
 * exists.
 */
package com.ibm.kc.ui;

import com.ibm.common.core.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class LocaleFilter implements Filter {

	private static final String LOCALE_MAP_PATH = "META-INF/languagemap.properties";
	/**
	 * Static and filled only by init, so it is shared by all filter instances and read on every
	 * request; before init runs, it is empty and nothing gets rewritten.
	 */
	private static final Map<String, String> localeMap = new HashMap<String, String>();
	/**
	 * The greedy leading ".*" makes the group capture the value after the last "locale=" in the
	 * query, e.g. "a=1&locale=xx&b=2" yields "xx".
	 */
	private static final Pattern LOCALE_PATTERN = Pattern.compile(".*locale=([^&]+).*");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream inputStream = classLoader.getResourceAsStream(LOCALE_MAP_PATH);
		// A missing resource leaves the map empty, so the filter still runs but never rewrites
		// anything.
		if (inputStream != null) {
			Properties properties = new Properties();
			try {
				properties.load(inputStream);
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					localeMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			} catch (IOException e) {
				System.err.println("!!! Cannot load locale map properties file."); //$NON-NLS-1$
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		} else {
			System.err.println("!!! Cannot load locale map properties file."); //$NON-NLS-1$
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest)) {
			chain.doFilter(request, response);
			return;
		}

		String reqLocaleVal = request.getParameter("locale"); //$NON-NLS-1$
		// Only exact keys trigger wrapping; an absent, empty or unmapped value is forwarded as is.
		if (!StringUtils.isEmpty(reqLocaleVal) && localeMap.containsKey(reqLocaleVal)) {
			final String newLang = localeMap.get(reqLocaleVal);
			// HTTPServletRequest.getParameterMap() is unmodifiable
			Map<String, String[]> mutableParameterMap = new HashMap<String, String[]>(request.getParameterMap());
			mutableParameterMap.put("locale", new String[] { newLang }); //$NON-NLS-1$
			final Map<String, String[]> parameterMap = Collections.unmodifiableMap(mutableParameterMap);

			HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper((HttpServletRequest)request) {
				@Override
				public String getParameter(String name) {
					if ("locale".equals(name)) { //$NON-NLS-1$
						return newLang;
					}
					return super.getParameter(name);
				}

				@Override
				public Map<String, String[]> getParameterMap() {
					return parameterMap;
				}

				// Reads the rewritten map so its result stays consistent with getParameter and
				// getParameterMap.
				public String[] getParameterValues(String name) {
					return getParameterMap().get(name);
				}

				@Override
				public String getQueryString() {
					String query = super.getQueryString();
					if (!Strings.isBlank(query)) {
						Matcher matcher = LOCALE_PATTERN.matcher(query);
						if (matcher.matches() && matcher.groupCount() == 1) {
							String oldLocale = matcher.group(1);
							String newLocale = null;
							// The query string is raw text, so a value that is not a key is
							// returned untouched even if the parameter map was rewritten.
							if (localeMap.containsKey(oldLocale)) {
								newLocale = localeMap.get(oldLocale);
								query = query.replace("locale=" + oldLocale, "locale=" + newLocale); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
					return query;
				}
			};

			chain.doFilter(wrappedRequest, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
		// Nothing
	}

	/**
	 * Falls back to the input itself, so a null or unknown locale comes back unchanged.
	 */
	public static String mapUILocale(final String locale) {
		if (localeMap.containsKey(locale)) {
			return localeMap.get(locale);
		} else {
			return locale;
		}
	}
}
