/*
 * Builds redirect sources for moved topics, either to an outside URL as given or to a topic served
 * by the content API under the context root.
 */
package com.ibm.kc.redirect;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.ContentResource;
import com.ibm.kc.content.RedirectSource;
import com.ibm.kc.utils.Sources;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the redirects of moved topics.
 */
public final class RedirectSourceBuilder {

    public static Sources.Source buildExternalRedirectSource(String url) {
        return new RedirectSource(url);
    }

    /**
     * A redirect to a topic of a book through the content API, with <code>locale=</code>.
     */
    public static Sources.Source buildInternalRedirectSource(String productKey, String topic, String locale,
                                                             boolean useContentApi) {
        // UriBuilder.path(Class) appends ContentResource's @Path. With context root /kc, key p and
        // topic a/b.html, the result is /kc/api/<that path>/p/a/b.html.
        UriBuilder uriBuilder = UriBuilder.fromPath(KCConfig.get(KCProperties.CONTEXT_ROOT)).path("api")
                .path(ContentResource.class).path(productKey).path(topic);
        // A blank locale adds no query parameter.
        if (StringUtils.isNotBlank(locale)) {
            uriBuilder.queryParam("locale", locale);
        }
        return new RedirectSource(uriBuilder.build().toString());
    }

    private RedirectSourceBuilder() {
    }
}
