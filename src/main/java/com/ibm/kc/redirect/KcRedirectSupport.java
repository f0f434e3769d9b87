/*
 * Resolves a request for a product topic to a redirect source. doRedirect first checks whether the
 * product exists as a book. Unknown keys that are not product families fall back to an old-to-new
 * product key mapping. Known books look the topic up in the per-product mappings held by
 * RedirectMappingsManager. A found destination is external when it starts with an http, https or
 * ftp scheme and internal otherwise, and RedirectSourceBuilder builds the matching source; every
 * dead end returns Sources.InvalidSource.INSTANCE rather than null.
 */
package com.ibm.kc.redirect;

import com.ibm.kc.Instance;
import com.ibm.kc.content.Book;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.utils.Sources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KcRedirectSupport {

    private static final Logger logger = LoggerFactory.getLogger(KcRedirectSupport.class);

    /**
     * The name of the mappings file that RedirectMappingsManager.load reads from each product's
     * content source folder.
     */
    public static String MAPPINGS_FILE_PROP = "redirect.properties";
    /**
     * matches() needs the whole destination to fit, so only a link that begins with one of these
     * schemes counts as external.
     */
    private static Pattern PATTERN_EXTERNAL_SRC = Pattern.compile("((?:http:\\/\\/|https:\\/\\/|ftp:\\/\\/).*)");

    public static Sources.Source doRedirect(final String productKey, final String topicRelPath, final String locale) {

        final Book book = Instance.getRepository().getBook(productKey);

        if (book == null) {

            // A product family key that has no book is never redirected.
            if (ProductFamily.isFamily(productKey)) {

                return Sources.InvalidSource.INSTANCE;
            }

            return handleProductLevelRedirect(productKey, topicRelPath, locale);

        }

        String redirectTopicLink = getKcRedirectMappingDestination(productKey, topicRelPath);

        if (StringUtils.isBlank(redirectTopicLink)) {
            return Sources.InvalidSource.INSTANCE;
        }

        // Mapped destinations are resolved with the content API flag set to true.
        return getRedirectSource(productKey, redirectTopicLink, locale, true);
    }

    public static Sources.Source handleProductLevelRedirect(final String productKey, final String topicRelPath,
                                                    final String locale) {

        if (Taxonomy.getOldProductKeysMappings().containsKey(productKey)) {

            final String newProductKey = Taxonomy.getOldProductKeysMappings().get(productKey);

            logger.info("ProductLevelRedirection - oldKey: '{}', newKey: '{}'", productKey, newProductKey);

            // Only the product key is swapped; the topic path and locale are passed on unchanged.
            return RedirectSourceBuilder.buildInternalRedirectSource(newProductKey, topicRelPath, locale, true);
        }

        logger.debug("Product: '{}', not found in repository, nor in OldKey/NewKey mappings !!!", productKey);

        return Sources.InvalidSource.INSTANCE;
    }

    protected static Sources.Source getRedirectSource(final String productKey, final String redirectTopic,
                                              final String locale, final boolean useContenApi) {

        Matcher matcher = PATTERN_EXTERNAL_SRC.matcher(redirectTopic);

        if (matcher.matches()) {

            logger.info("Destination: '{}' matches: 'IBM external' resource !", redirectTopic);

            return RedirectSourceBuilder.buildExternalRedirectSource(redirectTopic);
        }

        logger.info("Destination: '{}:{}' matches: 'KC internal' resource !", productKey, redirectTopic);

        return RedirectSourceBuilder.buildInternalRedirectSource(productKey, redirectTopic, locale, useContenApi);
    }

    protected static String getKcRedirectMappingDestination(final String productKey, final String resourcePath) {

        if (StringUtils.isBlank(productKey)) {
            logger.warn("'productKey' is blank !!!");
            return null;
        }

        if (StringUtils.isBlank(resourcePath)) {
            logger.warn("'resourcePath' is blank !!!");
            return null;
        }

        if (!RedirectMappingsManager.exists(productKey)) {
            logger.debug("Redirect mappings for productKey: '{}' not found !", productKey);
            return null;
        }

        String redirectTopic = RedirectMappingsManager.getRedirectionLink(productKey, resourcePath);

        if (StringUtils.isNotBlank(redirectTopic)) {
            logger.info("Found mapping in memory: '{}' to: '{}'", resourcePath, redirectTopic);
        }

        // Null means no usable mapping, and doRedirect treats it the same as a blank string.
        return redirectTopic;
    }
}
