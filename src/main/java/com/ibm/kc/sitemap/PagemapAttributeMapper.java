/*
 * Shortens the four known pagemap attribute names to one-letter codes; any other name, including
 * null, is returned unchanged.
 */
package com.ibm.kc.sitemap;

import java.util.HashMap;
import java.util.Map;

public class PagemapAttributeMapper {

	private static final Map<String, String> MAP = new HashMap();
	static {
		MAP.put("activity", "a");
		MAP.put("product", "p");
		MAP.put("type", "t");
		MAP.put("operatingsystem", "o");
	}

	public static String map(String attribute) {
		if(MAP.containsKey(attribute)){
			return MAP.get(attribute);
		}
		return attribute;
	}
}
