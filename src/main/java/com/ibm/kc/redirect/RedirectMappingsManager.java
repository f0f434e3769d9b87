/*
 * Keeps the redirect mappings of every loaded product in two static caches keyed by product key:
 * one of exact topic-to-destination maps and one of ordered regex patterns. As a content change
 * handler, it loads a product's redirect.properties when a book is added and drops its mappings
 * when the book is removed. start must run before any load, since it creates the caches that
 * processMappings writes into; stop clears them and resets the singleton. Lookups try the exact
 * table first and the regex table only when it yields nothing.
 */
package com.ibm.kc.redirect;

import com.ibm.kc.KCComponent;
import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectMappingsManager extends ContentChangeHandler implements KCComponent {

    private static final Logger logger = LoggerFactory.getLogger(RedirectMappingsManager.class);

    private static RedirectMappingsManager INSTANCE;

    protected static Map<String, HashMap<String, String>> NORMAL_MAPPINGS_CACHE;
    /**
     * LinkedHashMap keeps patterns in the order they were added, so iteration over a product's
     * patterns follows that order.
     */
    protected static Map<String, LinkedHashMap<Pattern, String>> REGEX_MAPPINGS_CACHE;

    public static RedirectMappingsManager getInstance() {

        if (INSTANCE == null) {

            INSTANCE = new RedirectMappingsManager();
        }

        return INSTANCE;
    }

    @Override
    public String getName() {
        return RedirectMappingsManager.class.getSimpleName();
    }

    @Override
    public void start() throws Exception {
        NORMAL_MAPPINGS_CACHE = new HashMap<String, HashMap<String, String>>();
        REGEX_MAPPINGS_CACHE = new HashMap<String, LinkedHashMap<Pattern, String>>();
        logger.debug("KCComponent: '{}' started !", getName());
    }

    @Override
    public void stop() throws Exception {
        NORMAL_MAPPINGS_CACHE.clear();
        NORMAL_MAPPINGS_CACHE = null;
        REGEX_MAPPINGS_CACHE.clear();
        REGEX_MAPPINGS_CACHE = null;
        INSTANCE = null;
        logger.debug("KCComponent: '{}' stopped !", RedirectMappingsManager.class.getSimpleName());
    }


    protected static Map<String, String> getNormalMappingsForProduct(final String productKey) {

        // MapUtils.isEmpty is also true for a null cache, so before start or after stop this
        // returns an empty map. A product with no entry yields null, which exists treats as empty.
        if (MapUtils.isEmpty(NORMAL_MAPPINGS_CACHE)) {
            return Collections.emptyMap();
        }

        return NORMAL_MAPPINGS_CACHE.get(productKey);
    }

    protected static Map<Pattern, String> getRegexMappingsForProduct(final String productKey) {

        if (MapUtils.isEmpty(REGEX_MAPPINGS_CACHE)) {
            return Collections.emptyMap();
        }

        return REGEX_MAPPINGS_CACHE.get(productKey);
    }

    public static boolean exists(final String productKey) {

        return MapUtils.isNotEmpty(getNormalMappingsForProduct(productKey)) ||
                MapUtils.isNotEmpty(getRegexMappingsForProduct(productKey));
    }

    public static String getRedirectionLink(String prodKey, String topic) {

        String link = NormalRedirectMappingsSupport.getRedirectionLink(NORMAL_MAPPINGS_CACHE, prodKey, topic);

        // Exact mappings win; regex mappings are consulted only when no non-blank exact link
        // exists.
        if (StringUtils.isBlank(link)) {
            link = RegexRedirectMappingsSupport.getRedirectionLink(REGEX_MAPPINGS_CACHE, prodKey, topic);
        }

        if (StringUtils.isBlank(link)) {
            logger.debug("Redirection mappings for product: '{}' not found !!!", prodKey);
        }

        return link;
    }


    public static void load(final String productKey, final String contentSourceLocation) {

        // The file sits in the product's content source folder; when it is absent, the product
        // simply has no redirects and nothing is logged.
        File file = new File(contentSourceLocation, KcRedirectSupport.MAPPINGS_FILE_PROP);
        if (!file.exists()) {
            return;
        }

        FileInputStream fis = null;

        try {

            RedirectProperties properties = new RedirectProperties();
            fis = new FileInputStream(file);
            properties.load(fis);

            logger.info("Redirect properties for product: '{}', loaded from: '{}'", productKey, file.getAbsolutePath());
            processMappings(productKey, properties);

        } catch (Exception e) {
            // A read or parse failure is logged and leaves the caches as they were.
            logger.error("Could not load redirect properties !!!", e);
        } finally {
            if (fis != null) {
                IOUtils.closeQuietly(fis);
            }
        }
    }

    protected static void processMappings(final String productKey, Properties properties) {

        if (MapUtils.isNotEmpty(properties)) {

            final Map<String, String> normalMappings = NormalRedirectMappingsSupport.processNormalMappings(productKey,
                                                                                                           properties);
            if (MapUtils.isNotEmpty(normalMappings)) {
                logger.debug("NormalMappingsCache: 'redirect.properties' mappings for product: '{}'", productKey);
                // The cast holds because processNormalMappings builds a HashMap; put replaces any
                // earlier table for the same product.
                NORMAL_MAPPINGS_CACHE.put(productKey, (HashMap<String, String>)normalMappings);
            }

            final Map<Pattern, String> regexMappings = RegexRedirectMappingsSupport.processRegexMappings(productKey,
                                                                                                         properties);
            if (MapUtils.isNotEmpty(regexMappings)) {
                // The cast needs the regex helper to return a LinkedHashMap, or a
                // ClassCastException is thrown.
                REGEX_MAPPINGS_CACHE.put(productKey, (LinkedHashMap<Pattern, String>)regexMappings);
                logger.debug("RegexMappingsCache: 'redirect.properties' mappings for product: '{}'", productKey);
            }
        } else {
            logger.warn("Product: '{}', properties either empty or null !!!", productKey);
        }
    }

    public static void remove(final String productKey) {

        // Only a product with a non-empty table in either cache is removed, and its entries leave
        // both caches together.
        if (exists(productKey)) {

            NORMAL_MAPPINGS_CACHE.remove(productKey);
            REGEX_MAPPINGS_CACHE.remove(productKey);
            logger.info("Removed 'redirect.properties' mappings for product: '{}'", productKey);
            return;
        }

    }

    @Override
    public void contentAdded(final String bookName, final Repository repo) {
        // The book name serves as the product key, the same key KcRedirectSupport passes to exists
        // and getRedirectionLink.
        load(bookName, repo.getSourcePath(bookName));
    }

    @Override
    public void contentRemoved(final String bookName, final Repository repo) {
        remove(bookName);
    }
}
