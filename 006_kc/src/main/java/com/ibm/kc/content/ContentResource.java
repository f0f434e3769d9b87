/*
 * Serves repository content at /content, turning a source name and file name into a Sources.Source
 * that is either the content itself or a RedirectSource to a URL with an explicit locale.
 * getResource first handles the PLUGINS_ROOT and KC_ROOT markers in the file name, then the
 * generic welcome page for product families with no landing page. It then redirects non-robot
 * requests for the listed file types that lack a locale, and otherwise reads from the repository
 * with or without a locale. A missing locale is taken from the referer's lang or locale parameter,
 * falling back to "en". buildRedirectionURL keeps the request's query parameters and adds the
 * locale.
 */
package com.ibm.kc.content;

import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.api.ContentServiceEndpoint;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.security.SecurityUtils;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocFragment;
import com.ibm.kc.ui.StaticResourceFilter;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/content")
public class ContentResource implements ContentServiceEndpoint {

	public static final String KC_ROOT = "KC_ROOT";
	public static final String PLUGINS_ROOT = "PLUGINS_ROOT";	
    private static final Logger LOG = LoggerFactory.getLogger(ContentResource.class);

    //file extensions that are redirected with an explicit locale when none is given.
    public static final Set<String> endsSet = new HashSet<String>();
    static{
    	endsSet.add(".gif"); endsSet.add(".jpg"); endsSet.add(".png"); endsSet.add(".bmp"); endsSet.add(".pdf");
    	endsSet.add(".svg");
    	endsSet.add(".css");endsSet.add(".html");endsSet.add(".htm"); endsSet.add(".dita");
    }
	
	/**
	 * The code checks both for null before use; without a request there is no referer lookup,
	 * parameter copy or locale redirect.
	 */
	@Context private HttpServletRequest req;
	@Context private HttpServletResponse resp;
	
	@Override
	public Sources.Source getResource(String sourceName, String fileName) {
		return getResource(sourceName, fileName, null);
	}
	
	@Override
	public Sources.Source getWelcomePage(String sourceName, String locale) {
		Repository repo = Instance.getRepository();
		if (ProductFamily.isFamily(sourceName)) {
			return getResource(sourceName, ProductFamily.getWelcomePage(sourceName), locale);
		}
		// For a plain source, the TOC is read from "<source>/toc/", and the first entry's href
		// gives the welcome page.
		List<Toc> root = new TocFragment(repo, sourceName + "/toc/").items();
		String welcomePage = "";
		if(null != root && root.size() > 0) {
			welcomePage = root.get(0).getHref();
			if(!StringUtils.isBlank(welcomePage)){
				// Drops the first path segment: "prod/topics/intro.html" gives
				// "topics/intro.html", and an href with no slash is kept as it is.
				String parts[] = welcomePage.split("/",2);
				if(parts.length > 1){
					welcomePage = parts[1];
				}
			}
		}
		// With no TOC entries welcomePage stays empty, and getResource returns
		// Sources.InvalidSource for a blank file name.
		return getResource(sourceName, welcomePage, locale);
	}

	/**
	 * Same lookup as getWelcomePage, but it returns the href itself instead of the resource.
	 */
	public static String getWelcomePageHref(String sourceName) {

		Repository repo = Instance.getRepository();
		if (ProductFamily.isFamily(sourceName)) {
			return ProductFamily.getWelcomePage(sourceName);
		}
		List<Toc> root = new TocFragment(repo, sourceName + "/toc/").items();
		String welcomePage = "";
		if(null != root && root.size() > 0) {
			welcomePage = root.get(0).getHref();
			if(!StringUtils.isBlank(welcomePage)){
				String parts[] = welcomePage.split("/",2);
				if(parts.length > 1){
					welcomePage = parts[1];
				}
			}
		}
		return welcomePage;
	}

	@Override
	public Sources.Source getResource(String sourceName, String fileName, String locale) {
		if(StringUtils.isBlank(fileName))
			return Sources.InvalidSource.INSTANCE;
		
		// Reads the robot flag from the "isRobot" request attribute; with no request, the caller
		// counts as not a robot.
		boolean isRobot  = req == null? false: Boolean.TRUE.equals(req.getAttribute("isRobot"));
		int i = fileName.indexOf(PLUGINS_ROOT); 
		if(i >= 0){
			// Keeps what follows the marker and one more character: "x/PLUGINS_ROOT/img/a.png"
			// gives "img/a.png". Non-robots go on with this shortened name to the checks below.
			fileName = StringUtils.substring(fileName, i + PLUGINS_ROOT.length() + 1);
			if(isRobot){
				//for robot, the locale falls back to "en" when none is found.
				if(Strings.isBlank(locale))locale = getLocaleFromContext();
				if(Strings.isBlank(locale))locale = "en";
				String targetURL = buildRedirectionURL(sourceName + "/" + fileName, locale, false);
				return new RedirectSource(targetURL);
			}
		}else{
			i = fileName.indexOf(KC_ROOT);
			if(i >= 0){
				if(Strings.isBlank(locale))locale = getLocaleFromContext();
				if(Strings.isBlank(locale))locale = "en";
				
				// The path keeps its leading slash: "KC_ROOT/css/a.css" gives "/css/a.css". Robots
				// always get the plain path without the content API.
				String path = fileName.substring(i + KC_ROOT.length());
				String targetURL = null;
				if(isRobot){
					targetURL = buildRedirectionURL(path, locale, false);
				}else{
					//Not for robot, static resources go to the plain path; others go through the content API.
					boolean isStaticResource = StaticResourceFilter.isStaticResource(path);
					// Static resources redirect to the plain path under the context root; other
					// files go through /api/content.
					targetURL = buildRedirectionURL(path, locale, !isStaticResource);
				}
				return new RedirectSource(targetURL); 
			}
		}		
		
		if(!"kc".equals(sourceName)) {	
			// A family with no landing page gets the shared generic welcome template, wrapped
			// under the key "<family>:generic_product_welcome.html".
			if(ProductFamily.isFamily(sourceName) && "welcome".equals(fileName) && null==ProductFamily.getLandingPage(sourceName)) {
				Sources.Source s = Instance.getRepository().getResource("kc_welcome_template", "generic_product_welcome.html", Locales.of(locale));
				return Sources.SourceWrapper.wrap(s, sourceName +":generic_product_welcome.html");
			}
		}
		
		if(!isRobot){
			// Lower-cases and takes the last extension: "Docs/Intro.HTML" gives ".html", which is
			// listed; "README" gives "", so no redirect.
			String fileNameLow = fileName.toLowerCase();
			String fileNameEnds = "";
			int index=fileNameLow.lastIndexOf(".");
			if(index >= 0){
				fileNameEnds = fileNameLow.substring(index);
			}
			// Redirects only when no locale was given, the extension is in endsSet and a response
			// is injected.
			if(StringUtils.isBlank(locale) && endsSet.contains(fileNameEnds) && null != resp){
				locale = getLocaleFromContext();
				if(Strings.isBlank(locale))locale = "en";
				SecurityUtils.setRespNoCache(resp);
				String targetURL = buildRedirectionURL(sourceName + "/" + fileName, locale, true);
				return new RedirectSource(targetURL); 
			}
		}
		
		if(StringUtils.isBlank(locale))
			return Instance.getRepository().getResource(sourceName, fileName);
		else 
			return Instance.getRepository().getResource(sourceName, fileName, Locales.of(locale));
	}

	//This construct url with config context root and, for the content API, "/api" plus ContentResource's @Path.
	private String buildRedirectionURL(String path, String locale, boolean includeContentApi){
		String contextPath = KCConfig.get(KCProperties.CONTEXT_ROOT);
		
		UriBuilder uriBuilder;
		if(includeContentApi)
			uriBuilder = UriBuilder.fromPath(contextPath).path("api").path(ContentResource.class);
		else
			uriBuilder = UriBuilder.fromPath(contextPath);
		uriBuilder.path(path);
		
		//parameter in original request.
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		if(null != req)parameters.putAll(req.getParameterMap());
		
		//add locale
		String localeParameter = (includeContentApi?"locale":"lang");
		String localeValue = locale;
		parameters.put(localeParameter, new String[]{localeValue});
		
		for(Map.Entry<String, String[]> param : parameters.entrySet()){
			uriBuilder.queryParam(param.getKey(), Collections3.set(param.getValue()).toArray());
		}
	    return uriBuilder.build().toString();		
	}

	//If the referring url has a "lang" or "locale" parameter, use its value.
	private String getLocaleFromContext() {
		if(null == req)return null;
	    String refURL = req.getHeader("referer");
	    if(StringUtils.isEmpty(refURL))return null;	
		try {
			URI url = new URI(refURL);
		    String query = url.getQuery();
		    // A referer with no query gives no locale.
		    if (!StringUtils.isNotBlank(query)) {
		        return null;
		    }
		    String[] params = query.split("&");
		    if(params != null && params.length > 0) {
		        for(String param : params) {
		            // The limit of 2 keeps any further "=" inside the value. Names match
		            // case-insensitively, and the first non-blank lang or locale value wins.
		            String[] tokens = param.split("=",2);
		            // We need a key and a value, otherwise, ignore the parameter
		            if (tokens.length == 2) {
		                String name = tokens[0];
		                String value = tokens[1];
		                if (("locale".equalsIgnoreCase(name) || "lang".equalsIgnoreCase(name)) && StringUtils.isNotBlank(value)) {
		                    return value;
		                }	                
		            }
		        }
		    }
		} catch (Exception e) {
			// A malformed referer is logged here, and null is returned.
			LOG.error("Find error when get locale.", e);
		}
	    return null;		
	}
}
