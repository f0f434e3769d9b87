/*
 * Wraps the JSON metadata of one DITA topic and answers title, description and publish-date
 * queries from it. The constructor normalises the metadata with MetaPreprocessor, then unwraps the
 * "dita" and "topic" levels when they are present. Every accessor goes through getAttribute, which
 * returns an empty string when a value is absent.
 */
package com.ibm.kc.topic;

import com.google.gson.JsonObject;
import com.ibm.common.core.Strings;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DITATopic implements Serializable {

    private static final long serialVersionUID = 7687292695773339371L;

    private static final Logger LOG = LoggerFactory.getLogger(DITATopic.class);

    private static final String TOPICTYPE = "type";

    private final String key;

    private final JsonObject metadata;

    public DITATopic(String key, JsonObject metadata) {
        this.key = key;
        JsonObject after = MetaPreprocessor.preprocess(metadata);
        if (after.has("dita")) {
            // This unwrap is outside the try below, so a "dita" value that is not an object makes
            // the constructor throw.
            after = after.get("dita").getAsJsonObject();
        }
        try {
            if (after.has("topic")) {
                after = after.get("topic").getAsJsonObject();
            }
        } catch (IllegalStateException e) {
            // The "topic" value is not a JSON object, so getAsJsonObject threw. The JSON is
            // printed and the "dita" level is kept as the metadata.
            System.out.println(after);
        }
        this.metadata = after;
    }

    public String getTitle() {
        String title = getAttribute("title.content");
        // Each fallback runs only while the title is still empty. The last resort is the id with a
        // leading type prefix removed: type "concept" and id "concept_install" give "install".
        if (title.length() == 0) {
            title = getAttribute("title.ph.content");
        }
        if (title.length() == 0) {
            title = getAttribute("title.keyword.content");
        }
        if (title.length() == 0) {
            title = getAttribute("id");
            if (title.startsWith(getType() + "_")) {
                title = title.substring(getType().length() + 1);
            }
        }
        return title;
    }

    public String getDescription() {
        String desc = getAttribute("shortdesc.content");
        if (desc.length() == 0) {
            desc = getAttribute("shortdesc.ph.content");
        }
        return desc;
    }

    public long getPublishDate() {
        // The revised date is preferred over the created date. Parsing uses yyyy-MM-dd in the
        // default time zone. The result is -1 when both dates are blank or the text cannot be
        // parsed; a parse failure is logged with the topic key.
        String strdate = getAttribute("prolog.critdates.revised.modified");
        if (Strings.isBlank(strdate)) {
            strdate = getAttribute("prolog.critdates.created.date");
        }
        long publishDate = -1;
        if (!Strings.isBlank(strdate)) {
            try {
                publishDate = new SimpleDateFormat("yyyy-MM-dd").parse(strdate).getTime();
            } catch (Exception e) {
                LOG.error("Publish date error format: {} in {}", strdate, key);
            }
        }
        return publishDate;
    }

    private String getType() {
        return getAttribute(TOPICTYPE);
    }

    public String getAttribute(String key) {
        // Keys starting with "topic." are not looked up at all. The remainder of the key is
        // returned as the value, so "topic.foo" yields "foo".
        if (key.startsWith("topic.")) {
            return key.substring("topic.".length());
        }
        String result = JPath.getValue(metadata, key);
        // The top-level property is tried only when the dotted JPath lookup gives an empty string.
        return result.length() > 0 ? result : (metadata.has(key) ? metadata.get(key).getAsString() : "");
    }

}
