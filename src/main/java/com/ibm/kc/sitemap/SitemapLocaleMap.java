package com.ibm.kc.sitemap;

import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load the locale mapping properties
 */
public class SitemapLocaleMap {

    private static final String FILENAME = "com/ibm/kc/sitemap/localemap.properties";
    private static final Logger LOG = LoggerFactory.getLogger(SitemapLocaleMap.class);

    /**
     * Loaded once when the class initialises. SitemapPreBuilder creates and clears its own
     * instance through the package-private constructor instead.
     */
    public static final SitemapLocaleMap INSTANCE = new SitemapLocaleMap();

    private Map<Locale, Locale> map = new HashMap<Locale, Locale>();
    private Set<Locale> supportedLocales = new HashSet<Locale>();

    /**
     * If the resource is missing, the map stays empty: nothing is supported, and mapToClosest
     * returns null.
     */
    SitemapLocaleMap() {
        load();
    }

    /**
     * Nothing reloads the map after clear(), so later lookups on this instance find nothing.
     */
    public void clear() {
        map.clear();
        supportedLocales.clear();
    }

    /**
     * Check if the given locale is supported; only the right-hand side locales
     * are returned
     * 
     * @param locale
     * @return true if this is supported, false otherwise
     */
    public boolean isSupported(Locale locale) {
        return supportedLocales.contains(locale);
    }

    private void load() {
        InputStream in = null;
        try {
            in = SitemapLocaleMap.class.getClassLoader().getResourceAsStream(FILENAME);
            if (in != null) {
                final Properties properties = new Properties();
                properties.load(in);
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    // Keys and values are trimmed. Several keys may map to one target, and only
                    // targets count as supported.
                    Locale source = Locales.of(((String) entry.getKey()).trim());
                    Locale target = Locales.of(((String) entry.getValue()).trim());
                    map.put(source, target); // mapping
                    supportedLocales.add(target);
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot load SitemapLocaleMap: {}", FILENAME, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Map a locale to a supported locale in the list of sitemaps
     * 
     * @param locale
     * @return a locale
     */
    public Locale mapToClosest(Locale locale) {
        // An exact match wins; otherwise the language alone is tried. For example, fr_CA not
        // listed but fr listed gives fr's target. locale must not be null.
        if (map.containsKey(locale)) {
            return map.get(locale);
        }

        Locale closestLocale = new Locale(locale.getLanguage());
        if (map.containsKey(closestLocale)) {
            return map.get(closestLocale);
        }

        return null; // not supported
    }
}
