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
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Filter to support language mappings required for some users of the platform. This filter obtains any "locale" from request parameters
 * and then, if necessary, performs mapping of the language which is exposed to the UI.
 *
 */
public class LocaleFilter implements Filter {

    //Only 1 language map supported right now
    private static final String LOCALE_MAP_PATH = "META-INF/languagemap.properties";
    
    // Map of language codes to the language codes exposed to the UI
    private static final Map<String,String> localeMap = new HashMap<String,String>();
    
    // Pattern for query string locale modification
    private static final Pattern LOCALE_PATTERN = Pattern.compile(".*locale=([^&]+).*");

    
    /**
     * Loads the language map from the classpath.
     */
    public void init(FilterConfig fc) throws ServletException {
    	//Load in properties
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // If the properties file is not on the classpath, the map stays empty and every locale
        // passes through unchanged.
        InputStream inputStream = classLoader.getResourceAsStream(LOCALE_MAP_PATH);
        if ( inputStream != null ) {
            Properties properties = new Properties();
			try {
				properties.load(inputStream);
				
		    	// The map is filled only here. Requests afterwards only read it.
		    	for ( Map.Entry<Object,Object> entry : properties.entrySet() ) {
		    		localeMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		    	}
			} catch (IOException e) {
				System.err.println("!!! Cannot load locale map properties file.");
			} finally {
				IOUtils.closeQuietly(inputStream);
			}      
        }
        else {
        	System.err.println("!!! Cannot load locale map properties file.");
        }
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	
    	//Only http requests are handled
    	if ( !(request instanceof HttpServletRequest) ) {
    		chain.doFilter(request, response);
    		return;
    	}

    	//Get the language exposed from parameters
    	String language = request.getParameter("locale");
    	// A missing or empty locale parameter skips both the mapping and the session update.
    	if ( ! StringUtils.isEmpty(language) ) {
    		
    		//Determine if language mapped?
    		if ( localeMap.containsKey(language) ) {
    			final String newLanguage = localeMap.get(language);
    			
    			// The container's parameter map is copied because it must not be modified.
    			final Map<String,String[]> _parameterMap = new HashMap<String, String[]> (request.getParameterMap());
    			_parameterMap.put("locale", new String[] { newLanguage } );
    			final Map<String,String[]> parameterMap = Collections.unmodifiableMap(_parameterMap);
    			
    			//If found, wrap the request
    			HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper((HttpServletRequest)request) {
    				@Override
    				public String getParameter(final String name) {
    					final String parameter;
    					if ( "locale".equals(name) ) {
    						parameter = newLanguage;
    					}
    					else {
    						parameter = super.getParameter(name);
    					}
    					return parameter;
    				}
    				
    				@Override
    				public Map<String,String[]> getParameterMap() {
    					return parameterMap;
    				}
    				
    				// Reads from the replaced map so that "locale" returns the mapped value here
    				// too.
    				public String[] getParameterValues(final String name) {
    					return getParameterMap().get(name);
    				}

					@Override
					public String getQueryString() {
						String query = super.getQueryString();
						if ( !Strings.isBlank(query) ) {
							// The greedy leading .* makes group 1 the value of the last "locale="
							// in the query. replace() then rewrites every occurrence of that exact
							// pair. Example: "a=1&locale=xx&b=2" gives group "xx".
							final Matcher matcher = LOCALE_PATTERN.matcher(query);
							if ( matcher.matches() && (matcher.groupCount() == 1) ) {
								String oldLocale = matcher.group(1);
								String newLocale = null;
								if ( localeMap.containsKey(oldLocale) ) {
									newLocale = localeMap.get(oldLocale);
									query = query.replace( "locale=" + oldLocale, "locale=" + newLocale);
								}
							}
						}
						return query;
					}
    			};
    			setSessionLocale((HttpServletRequest)request, newLanguage);
    			chain.doFilter(wrappedRequest, response);
    			return;
    		}
    		else {
    			setSessionLocale((HttpServletRequest)request, language);
    		}
    	}
    	chain.doFilter(request, response);
    } 
       
    private void setSessionLocale(final HttpServletRequest request, final String locale) {
    	if ( Strings.isBlank(locale) ) {
    		return;
    	}
    	
    	final HttpSession session = request.getSession(true);
    	final String sessionLocale = (String)session.getAttribute("KC-Locale");
    	// The attribute is only rewritten when the value differs ignoring case.
    	if ( !locale.equalsIgnoreCase(sessionLocale) ) {
    		session.setAttribute("KC-Locale", locale);
    	}
    }
    
    public void destroy() {
    }
    
    /*
     * Maps a UI locale through the language map, returning it unchanged if it is not mapped.
     */
    public static String mapUILocale(final String s) {
    	// Unmapped values, including null, are returned unchanged.
    	if ( localeMap.containsKey(s) ) {
    		return localeMap.get(s);
    	}
    	else {
    		return s;
    	}
    }
}
