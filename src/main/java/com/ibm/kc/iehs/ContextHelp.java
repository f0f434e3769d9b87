package com.ibm.kc.iehs;

import java.io.Serializable;
import java.util.List;

/**
 * The context help of one context id (from a plugin's contexts.xml, see ContextHelpBuilder): its
 * title, its description and its related topics. Kept in the diskcache by ContextHelpPreBuilder,
 * found by ContextHelpFinder and written as Eclipse's <code>&lt;context&gt;</code> by IEHSWriter.
 */
public class ContextHelp implements Serializable {

    /** The answer for an unknown book or context id. */
    public static final ContextHelp EMPTY = new ContextHelp();

    private String id;
    private String title;
    private String description;
    private List<CSHelpTopic> topics;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<CSHelpTopic> getTopics() {
        return topics;
    }

    public void setTopics(List<CSHelpTopic> topics) {
        this.topics = topics;
    }

    /** A related topic of the context: its href (relative to the book) and label. */
    public class CSHelpTopic implements Serializable {

        private String href;
        private String label;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
