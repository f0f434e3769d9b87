/*
 * Serves branding settings per locale as JSON by building a Brand from a branding resource bundle
 * in the configured branding directory. getBranding checks the static cache and calls readBranding
 * only on a miss. readBranding loads the locale's bundle with the KC locale control through a
 * class loader rooted at that directory. It then maps each non-blank value by key onto Brand and
 * its header, navigation and footer parts. Footer links are collected by number and attached in
 * numeric order.
 */
package com.ibm.kc.branding;

import com.ibm.kc.api.BrandingServiceEndpoint;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.utils.Locales;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/branding")
@Produces(MediaType.APPLICATION_JSON)
public class BrandingResource implements BrandingServiceEndpoint {
	
    private static final String PROPERTIES_BUNDLE_NAME = "branding";
	private static final String KEY_TITLE = "title";
	private static final String KEY_FAVICON = "favIcon.path";
	private static final String KEY_WELCOME_PATH = "welcome.path";
	private static final String KEY_HELP_PATH = "help.path";
	private static final String KEY_HEADER_TITLE = "header.title";
	private static final String KEY_HEADER_LOGO = "header.logo.path";
	private static final String KEY_HEADER_BACKGROUNDCOLOR = "header.backgroundColor";
	private static final String KEY_NAVIGATION_TOC = "navigation.toc";
	private static final String KEY_NAVIGATION_SEARCHRESULTS = "navigation.searchResults";
	private static final Pattern KEY_FOOTER_LINK_TITLE = Pattern.compile("footer\\.link([0-9]+)\\.title");
	private static final Pattern KEY_FOOTER_LINK_HREF = Pattern.compile("footer\\.link([0-9]+)\\.href");
	private static final String KEY_FOOTER_BACKGROUNDCOLOR = "footer.backgroundColor";

	/**
	 * Shared by all instances and never cleared here, so a locale's branding is read from disk
	 * once per process and later edits to the files are not seen.
	 */
	private static final Map<Locale, Brand> BRAND_CACHE = new ConcurrentHashMap<>();
	
    private static final Logger LOG = LoggerFactory.getLogger(BrandingResource.class);
    
	@Override
	public Brand getBranding(String locale) {
		Locale l = Locales.of(locale);
		if (BRAND_CACHE.containsKey(l)) {
			return BRAND_CACHE.get(l);
		}
		
		Brand b = readBranding(l);
		BRAND_CACHE.put(l, b);
		
		LOG.info("Reading branding information for the locale {} for the first time.", l);		
		LOG.info(BrandWriter.convert(b).toString());        
		
		return b;		
	}
	
	/**
	 * Only a MalformedURLException is caught; an unreadable directory or missing bundle is logged
	 * and yields a Brand with nothing set.
	 */
	protected Brand readBranding(Locale l) {
		Brand b = new Brand();
		try {
			File brandingPath = new File(KCConfig.get(KCProperties.BRANDING_PATH));
			if (brandingPath.canRead() && brandingPath.isDirectory()) {
				// Making the directory URL the loader's only root makes ResourceBundle look up the
				// branding bundle inside that directory rather than on the application class path.
				URL[] urls = {brandingPath.toURI().toURL()};		    
				ClassLoader loader = new URLClassLoader(urls);
				
				ResourceBundle bundle = null;
				// A missing bundle leaves bundle null, which is reported in the else branch below
				// instead of failing the call.
				try {
					bundle = ResourceBundle.getBundle(PROPERTIES_BUNDLE_NAME, l, loader, Locales.KCLocaleControl);
				} catch (MissingResourceException ex) {
				}
							
				if (bundle != null) {
					Enumeration<String> keys = bundle.getKeys();
					// Orders link numbers by numeric value, so link2 comes before link10 rather
					// than after it as string order would give. Because the comparator also
					// decides key equality, numbers such as "02" and "2" share one Link.
					Map<String, Footer.Link> footerLinks = new TreeMap<String, Footer.Link>(new Comparator<String>() {
						
						@Override
						public int compare(String number1, String number2) {							
							return (int)(NumberUtils.toLong(number1) - NumberUtils.toLong(number2));
						}
					});
					
					while (keys.hasMoreElements()) {
						String k = keys.nextElement();
						// Values are trimmed and blank ones skipped, so a key holding only
						// whitespace leaves its field null, as if it were absent.
						String v = StringUtils.trimToNull(bundle.getString(k));
						
						if (StringUtils.isBlank(v)) {
							continue;
						}
						
						if (KEY_TITLE.equals(k)) {
							b.setTitle(v);
						} else if (KEY_FAVICON.equals(k)) {
							b.setFavIcon(v);
						} else if (KEY_WELCOME_PATH.equals(k)) {
							b.setWelcomePath(v);
						} else if (KEY_HELP_PATH.equals(k)) {
							b.setHelpPath(v);
						} else if (KEY_HEADER_TITLE.equals(k)) {
							// The Header, like Navigation and Footer below, is created on the
							// first of its keys seen, since bundle keys arrive in no fixed order.
							if (b.getHeader() == null) {
								b.setHeader(new Header());
							}
							
							b.getHeader().setTitle(v);
						} else if (KEY_HEADER_LOGO.equals(k)) {
							if (b.getHeader() == null) {
								b.setHeader(new Header());
							}
							
							b.getHeader().setLogo(v);
						} else if (KEY_HEADER_BACKGROUNDCOLOR.equals(k)) {
							if (b.getHeader() == null) {
								b.setHeader(new Header());
							}
							
							b.getHeader().setBackgroundColor(v);
						} else if (KEY_NAVIGATION_TOC.equals(k)) {
							if (b.getNavigation() == null) {
								b.setNavigation(new Navigation());
							}						
							
							b.getNavigation().setToc(v);
						} else if (KEY_NAVIGATION_SEARCHRESULTS.equals(k)) {
							if (b.getNavigation() == null) {
								b.setNavigation(new Navigation());
							}						
							
							b.getNavigation().setSearchResults(v);
						} else if (KEY_FOOTER_BACKGROUNDCOLOR.equals(k)) {
							if (b.getFooter() == null) {
								b.setFooter(new Footer());
							}
							
							b.getFooter().setBackgroundColor(v);
						} else {
							Matcher titleMatcher = KEY_FOOTER_LINK_TITLE.matcher(k);
							Matcher hrefMatcher = KEY_FOOTER_LINK_HREF.matcher(k);
							
							if (titleMatcher.matches() && titleMatcher.groupCount() == 1) {
								String number = titleMatcher.group(1);
								// Title and href for the same number may arrive in either order,
								// so whichever comes first creates the Link and the other fills it
								// in.
								Footer.Link link = footerLinks.get(number);
								if (link == null) {
									link = new Footer.Link();
									footerLinks.put(number, link);
								}
								
								link.setTitle(v);
							} else if (hrefMatcher.matches() && hrefMatcher.groupCount() == 1) {
								String number = hrefMatcher.group(1);							
								Footer.Link link = footerLinks.get(number);
								if (link == null) {
									link = new Footer.Link();
									footerLinks.put(number, link);
								}
								
								link.setHref(v);							
							}
						}
					}
					
					// A footer is created just for the links if no footer background color was
					// set.
					if (!footerLinks.isEmpty()) {
						Footer f = b.getFooter();
						if (f == null) {
							f = new Footer();
							b.setFooter(f);
						}
						
						f.setLinks(footerLinks.values());
					}					
				} else {
					LOG.error("The {}.properties file cannot be found at {}", PROPERTIES_BUNDLE_NAME, brandingPath.getAbsolutePath());
				}
			} else {
				LOG.warn("The branding path is not specified or cannot be reached.");
			}
		} catch (MalformedURLException ex) {
			LOG.error("The branding.path property in kc.properties does not point to a correct path.");
		}
		
		return b;
	}
}
