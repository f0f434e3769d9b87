package com.ibm.kc.taxonomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A subject of the taxonomy (a <code>subjectdef</code> of KC_taxonomy.ditamap): a product, a
 * product family, a facet or a facet value, with its children, its parents and its metadata
 * (<code>othermeta</code>).
 */
public class Subject {

	/** The subject of an unknown key. */
	public static final Subject INVALID = new Subject("", "");

	private static final String META_VAL_TYPE = "val_type";
	private static final String VAL_TYPE_FAMILY = "family";
	private static final String META_OLD_KEY = "old_key";

	String id;
	String name;
	String href;
	Boolean isParent;
	Boolean isProductLanding;
	List<Subject> items = new ArrayList<Subject>();
	List<Subject> parents = new ArrayList<Subject>();
	private final Map<String, String> metas = new HashMap<String, String>();

	public Subject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * A product family is a subject with <code>&lt;othermeta name="val_type" content="family"/&gt;</code>.
	 */
	public boolean isFamily() {
		return VAL_TYPE_FAMILY.equals(metas.get(META_VAL_TYPE));
	}

	/**
	 * The key a product had before it was renamed: <code>&lt;othermeta name="old_key" content="..."/&gt;</code>.
	 */
	public boolean hasOldKey() {
		return metas.containsKey(META_OLD_KEY);
	}

	public String getOldKey() {
		return metas.get(META_OLD_KEY);
	}

	public List<Subject> getItems() {
		return items;
	}

	public List<Subject> getParents() {
		return parents;
	}

	public void addMeta(String name, String content) {
		metas.put(name, content);
	}
}
