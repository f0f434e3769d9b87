/*
 * Shared string keys, cache file names and default attribute names. Fields of an interface are
 * implicitly public static final, so every user sees the same values. Several values start with
 * ":" or "." and are used as suffixes.
 */
package com.ibm.kc.content;

import com.ibm.common.Predef;

import java.util.Set;

/**
 * Center repository for constants
 */
public interface Constants {
	String TOC_POSTFIX = ":toc";
	String LANDING_PAGE = ":landing.page";
	String WELCOME_PAGE = "welcome";
	String MEM_FAMILY = ":mem.family";
	String LANDING_PAGE_CSS = "landing.page.css";
	String PRODUCTS_POSTFIX = ":products";
	
	/**
	 * The four attribute names used by default.
	 */
	Set<String> DEFAULT_ATTRS = Predef.set("operatingsystem", "activity", "product", "type");

	
	String CREATEDDATE_TOC_KEY = ".createddatetoc";
	String MODIFIEDDATE_TOC_KEY = ".modifieddatetoc";
	String PUBLISHDATE_TOPIC_KEY = ".publishdatetopic";
	
	String META_CACHEFILE = "meta";
	String CONTEXT_CACHEFILE = "context";


}
