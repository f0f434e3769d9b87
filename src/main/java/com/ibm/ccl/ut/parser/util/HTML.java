/*
 * Converts text to and from HTML entity form through chained regex replacements; decoding also
 * turns percent-escaped parentheses back into characters.
 */
package com.ibm.ccl.ut.parser.util;

public class HTML {
	private static final String[] decoded = {"&", ">", "<", "\"", "'"};
	private static final String[] encoded = {"&amp;", "&gt;", "&lt;", "&quot;", "&#39;"};

	private static final String[] decoded2 = {"(", ")"};
	private static final String[] encoded2 = {"%28", "%29"};
	
	public static String decode(String s) {
		// Runs in reverse so "&amp;" is undone last, which turns "&amp;lt;" into "&lt;", not "<".
		for(int i = encoded.length - 1; i >= 0; i--) {
			s = s.replaceAll(encoded[i], decoded[i]);
		}
		for(int i = 0; i < encoded2.length; i++) {
			s = s.replaceAll(encoded2[i], decoded2[i]);
		}
		return s;		
	}

	public static String encode(String s) {
		for(int i = 0; i < decoded.length; i++) {
			s = s.replaceAll(decoded[i], encoded[i]);
		}
		return s;
	}
}
