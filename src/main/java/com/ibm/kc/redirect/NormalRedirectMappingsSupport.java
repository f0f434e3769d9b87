/*
 * Builds and reads a product's exact-match redirect table. processNormalMappings turns the
 * redirect.properties entries without regex characters into a topic-to-destination map, and
 * getRedirectionLink looks a topic up in the cache of such maps.
 */
package com.ibm.kc.redirect;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class NormalRedirectMappingsSupport {

    public static String getRedirectionLink(Map<String, HashMap<String, String>> normalMappingsCache,
                                            String prodKey, String topic) {

        HashMap<String, String> redirectMappings = normalMappingsCache.get(prodKey);

        if (MapUtils.isNotEmpty(redirectMappings)) {
            String redirectTopic = redirectMappings.get(topic);

            // A blank destination counts as no mapping, so the caller can go on to try the regex
            // table.
            if (StringUtils.isNotBlank(redirectTopic)) {
                return redirectTopic;
            }
        }

        return null;
    }

    public static Map<String, String> processNormalMappings(final String productKey, Properties properties) {

        if (MapUtils.isNotEmpty(properties)) {

            Map<String, String> productTopicsRedirection = new HashMap<String, String>();

            for (Object oldLink : properties.keySet()) {

                // Keys that the regex helper flags are left for the regex table, so one file feeds
                // both tables.
                if (RegexRedirectMappingsSupport.hasRegexCharacters((String)oldLink)) {
                    continue;
                }

                String newLink = (String)properties.get(oldLink);
                productTopicsRedirection.put((String)oldLink, newLink);
            }

            return productTopicsRedirection;
        }

        // Null or empty properties give null rather than an empty map.
        return null;
    }
}
