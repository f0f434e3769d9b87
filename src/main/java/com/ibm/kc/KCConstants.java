/*
 * Holds shared constants for header names, query parameter names and map keys, plus an enum that
 * turns a request-origin string into a known origin.
 */
package com.ibm.kc;

import com.ibm.common.core.Strings;

/**
 * This represents constants used by KC
 * 
 */
public class KCConstants {
	
	public static final String IDENTIFIER = "id";
	public static final String LABEL = "title";
	
	public static final String HEADER_KC_LANGUAGE = "KC-Language";
	
	public static final String HEADER_KC_REQUEST_ORIGIN = "KC-RequestOrigin";
	
	public static enum RequestOrigin {
		KC_UI, UNKNOWN;
		
		/**
		 * Ignores case and accepts only "kcui" or "kc_ui" as KC_UI; null, blank or any other text
		 * yields UNKNOWN, so it never returns null.
		 */
		public static RequestOrigin fromString(String ro) {
			RequestOrigin result = UNKNOWN;
			if (Strings.isNotBlank(ro)) {
				if ("kcui".equalsIgnoreCase(ro) || "kc_ui".equalsIgnoreCase(ro)) {
					result = KC_UI;
				}
			}
			return result;
		}
	}
	
	
	public static final String PARAMETER_LANG = "lang";
	
	public static final String PARAMETER_LOCALE = "locale";
	
	public static final String PARAMETER_REQUEST_ORIGIN = "ro";

}
