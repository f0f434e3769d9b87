package com.ibm.kc.toc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * General TOC data structure regardless of concrete format. It remembers every
 * required information. Every attribute can be provided while marshalling a TOC to
 * a specific format.
 */
public class Toc {

    /**
     * href property in toc
     */
    final String href;

    /**
     * id property in toc
     */
    final String id;

    /**
     * the term title property in toc
     */
    final String title;

    /**
     * the flag to indicator if TOC is stub
     */
    final boolean isStub;

    /**
     * the flag to indicator if TOC has sub-TOCs
     */
    final boolean isParent;

    /**
     * child TOC list
     */
    final List<Toc> items;

    /**
     * Attributes
     */
    final Map<String, String> attributes = new HashMap<String, String>();

    /**
     * help id
     */
    String helpId;

    public String getHref() {
        return href;
    }
    
	/**
	 * Only the text from the last '#' is dropped, so "a.html#s1" gives "a.html". A '#' at index 0
	 * is kept, so "#top" is returned whole.
	 */
	public String getHrefNoAnchor() {
		if (href == null) {
			return href;
		}

		// drop the anchor part, if any
		int anchorIndex = href.lastIndexOf("#");
		if (anchorIndex > 0) {
			return this.href.substring(0, anchorIndex);
		} else {
			return this.href;
		}
	}


    public String getHelpId() {
        return helpId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isStub() {
        return isStub;
    }

    public boolean isParent() {
        return isParent;
    }

    public List<Toc> getItems() {
        return items;
    }

    /**
     * The children list is stored as given, so later changes to it are visible through getItems.
     */
    protected Toc(String href, String id, String title, List<Toc> children, boolean isParent, boolean isStub) {
        this.href = href;
        this.id = id;
        this.title = title;
        this.isStub = isStub;
        this.items = children;
        this.isParent = isParent;
    }

    /**
     * The attributes are copied into this Toc's own map. attr must not be null, because
     * HashMap.putAll throws on null.
     */
    protected Toc(String href, String id, String title, List<Toc> children, boolean isParent, boolean isStub, Map<String, String> attr) {
        this(href, id, title, children, isParent, isStub);
        this.attributes.putAll(attr);
    }

    /**
     * Children start as a mutable ArrayList, unlike createLazyToc.
     */
    public static Toc create(String href, String id, String title) {
        return create(href, id, title, new ArrayList<Toc>());
    }

    public static Toc create(String href, String id, String title, List<Toc> children) {
        return new Toc(href, id, title, children, false, false);
    }

    public static Toc create(String href, String id, String title, List<Toc> children, Map<String, String> attr) {
        return new Toc(href, id, title, children, false, false, attr);
    }

    public static Toc createExpandableToc(String href, String id, String title, List<Toc> children) {
        return new Toc(href, id, title, children, true, false);
    }

    /**
     * A lazy TOC is a stub with an immutable empty child list. Adding children to it throws
     * UnsupportedOperationException.
     */
    public static Toc createLazyToc(String href, String id, String title) {
        return new Toc(href, id, title, Collections.<Toc>emptyList(), false, true);
    }

    /**
     * Returns the id, so log lines print the id, which may be null.
     */
    @Override
    public String toString() {
        return id;
    }

    /**
     * Returns the live map, so callers' changes alter this Toc.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
