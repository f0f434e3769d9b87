/*
 * Parses an HTML page once, in the constructor, through JerichoUtils.prepare. That call fills this
 * object's link, relation-link, attribute and field collections in place and returns the body
 * text. The accessors afterwards only read the attributes map, which holds the page title and the
 * meta tag values. Nothing is modified after construction.
 */
package com.ibm.kc.topic;

import com.ibm.common.collect.Maps;
import com.ibm.common.collect.Multimaps2;
import com.ibm.common.core.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HTMLTopic implements Serializable {

    private static final long serialVersionUID = -622690456501582084L;

    private static final Logger LOG = LoggerFactory.getLogger(HTMLTopic.class);

    private final Set<String> links = new HashSet<String>();

    /**
     * Holds the tag-stripped text of each div that has an id, filled through Multimaps2 and keyed
     * by that id.
     */
    private final Map<String, Collection<String>> fields = Multimaps2.create();

    /**
     * Keys are lowercase, because the title is stored as "title" and meta names are lowercased
     * when stored. getAttribute lowercases its argument, so lookups ignore case.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public static enum Metaattrs {
        created, modified, effective, dcdate, expires, country, language, robots, source, description, owner, contenttype, rights, type, subject
    }

    /**
     * Define mapping from attribute names to the meta names used in the HTML files.
     */
    public static final Map<String, String> metas = Maps.create(new String[] {"created", "DC.Date.Created", "modified", "DC.Date.Modified",
            "effective", "IBM.Effective", "dcdate", "DC.Date", "expires ", "IBM.Expires ", "country", "IBM.Country", "language",
            "DC.Language", "robots", "Robots", "source", "Source", "description", "Description", "owner", "Owner", "contenttype",
            "Content-Type", "rights", "DC.Rights", "type", "DC.Type", "subject", "DC.Subject"});

    private final String body;

    /**
     * Receives the content of DC.Relation metas whose scheme is URI. Those metas are never stored
     * in attributes.
     */
    private final Collection<String> relLinks = new ArrayList<String>();

    public HTMLTopic(InputStream is) throws IOException {
        // Passes an empty exclusion list, so no body content is removed.
        this(is, Collections.<String> emptyList());
    }

    public HTMLTopic(InputStream is, Collection<String> excludedClasses) throws IOException {
        // The collections above must already exist when prepare runs, because it writes into them.
        body = JerichoUtils.prepare(is, links, relLinks, attributes, fields, excludedClasses);
    }

    public String body() {
        return body;
    }

    public String getDescription() {
        return getAttribute("description");
    }

    public long getPublishDate() {
        // Resolves through metas to the meta name "DC.Date.Modified", which getAttribute
        // lowercases to match the stored key. DC.Date.Created is the fallback. The result is -1
        // when both are blank or unparseable; failures are logged only at debug level.
        String strdate = getAttribute(metas.get(Metaattrs.modified.name()));
        if (Strings.isBlank(strdate)) {
            strdate = getAttribute(metas.get(Metaattrs.created.name()));
        }
        long publishDate = -1;
        if (!Strings.isBlank(strdate)) {
            try {
                publishDate = new SimpleDateFormat("yyyy-MM-dd").parse(strdate).getTime();
            } catch (Exception e) {
                LOG.debug("Publish date error format: {} {}", strdate, e.getMessage());
            }
        }
        return publishDate;
    }

    public String getTitle() {
        return getAttribute("title");
    }

    public String getAttribute(String key) {
        // The key is lowercased to match how buildAttributes stores meta names.
        return Strings.get(attributes.get(key.toLowerCase()), "");
    }

}
