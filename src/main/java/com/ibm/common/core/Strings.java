/*
 * Null-tolerant string helpers for defaults, joining, trimming prefixes and suffixes, and
 * splitting on a single character into trimmed, non-empty pieces.
 */
package com.ibm.common.core;

import com.ibm.common.collect.Collections3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Strings {

	/**
	 * Null or empty falls back to defValue; whitespace-only text is kept.
	 */
	public static String get(String candidate, String defValue) {
		if((candidate == null) || (candidate.length() == 0)) return defValue;
		return candidate;
	}

	/**
	 * For example ["a", "b"] with "," gives "a,b"; a null or empty list gives "".
	 */
	public static String join(List<String> parts, String splitter) {
		if(parts == null || parts.isEmpty()) return "";
		StringBuilder sb = new StringBuilder(parts.get(0));
		for(int i = 1; i < parts.size(); i++) {
			sb.append(splitter).append(parts.get(i));
		}
		return sb.toString();
	}

	/**
	 * For example ("a.xml", ".xml", ".html") gives "a.html"; without that suffix the string is
	 * unchanged.
	 */
	public static String replaceTail(String str, String fromTail, String toTail) {
		if(str.endsWith(fromTail)) {
			return str.substring(0, str.length() - fromTail.length()) + toTail;
		}
		return str;
	}

	public static String removeHead(String str, String head) {
		if(str.startsWith(head)) {
			return str.substring(head.length());
		}
		return str;
	}

	public static int length(String str) {
		return str != null ? str.length() : 0;
	}

	public static List<String> split(Collection<String> values, char splitter) {
		List<String> ans = new ArrayList<String>();
		if(values != null) {
			for(String value : values) {
				for(String s : split(value, splitter)) {
					ans.add(s);
				}
			}
		}
		return ans;
	}

	/**
	 * Trims each piece and skips empty ones, so "a, ,b," gives [a, b]; null input gives an empty
	 * list.
	 */
	public static List<String> split(String value, char splitter) {
		List<String> ans = new ArrayList<String>();
		if(value != null) {
			int last = 0;
			while(last >= 0) {
				int pos = value.indexOf(splitter, last);
				// indexOf returned -1, so the rest of the string is the final piece and the loop
				// ends.
				if(pos < last) {
					String s = value.substring(last).trim();
					if(s.length() > 0) ans.add(s);
					last = -1;
				} else if(pos == last) {
					last = pos + 1;
				} else {
					String s = value.substring(last, pos).trim();
					if(s.length() > 0) ans.add(s);
					last = pos + 1;
				}
			}
		}
		return ans;
	}

	public static boolean isBlank(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
	
	/**
	 * Returns the last non-blank piece, or null when there is none.
	 */
	public static String last(String value, char splitter) {
		return Collections3.last(split(value, splitter));
	}
}
