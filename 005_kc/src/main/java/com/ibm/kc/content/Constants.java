/*
 * Shared string constants: suffixes for table-of-contents, landing-page, family and product keys,
 * date keys, a cache file name and the default attribute names.
 */
package com.ibm.kc.content;

import com.ibm.common.Predef;

import java.util.Set;

public interface Constants {
	
	String TOC_POSTFIX = ":toc";
	String LANDING_PAGE = ":landing.page";
	String WELCOME_PAGE = "welcome";
	String MEM_FAMILY = ":mem.family";
	String LANDING_PAGE_CSS = "landing.page.css";
	String PRODUCTS_POSTFIX = ":products";

	/**
	 * Interface fields are implicitly public static final, so this one set is shared by every user
	 * of Constants.
	 */
	public static final Set<String> DEFAULT_ATTRS = Predef.set("operatingsystem", "activity", "product", "type");

	public static final String CREATEDDATE_TOC_KEY = ".createddatetoc";
	public static final String MODIFIEDDATE_TOC_KEY = ".modifieddatetoc";
	public static final String PUBLISHDATE_TOPIC_KEY = ".publishdatetopic";
	
	public static final String META_CACHEFILE = "meta";
}
