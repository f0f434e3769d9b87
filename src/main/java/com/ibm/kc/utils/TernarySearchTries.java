package com.ibm.kc.utils;

/**
 * A ternary search trie mapping string keys to values.
 * 
 * @param <Value>
 */
public class TernarySearchTries<Value> {
	private class Element {
		private char c;
		private Element left, mid, right;
		private Value val;
	}

	private int count;
	private Element root;

	public boolean has(String key) {
		return get(key) != null;
	}

	/**
	 * Returns the value associated with the given key.
	 * 
	 * @param key
	 *            the key
	 * @return the value associated with the given key if the key is in the
	 *         symbol table and null if the key is not in the symbol table or
	 *         is {@code null} or empty
	 */
	public Value get(String key) {
		if (key == null || key.length() == 0)
			return null;
		Element x = get(root, key, 0);
		if (x == null)
			return null;
		return x.val;
	}

	// return subtrie corresponding to given key
	private Element get(Element element, String key, int index) {
		if (key == null || key.length() == 0)
			throw new RuntimeException("illegal key");
		if (element == null)
			return null;
		char c = key.charAt(index);
		if (c < element.c)
			return get(element.left, key, index);
		else if (c > element.c)
			return get(element.right, key, index);
		else if (index < key.length() - 1)
			return get(element.mid, key, index + 1);
		else
			return element;
	}

	/**
	 * Inserts the key-value pair into the symbol table, overwriting the old
	 * value with the new value if the key is already in the symbol table. If
	 * the value is {@code null}, this effectively deletes the key from the
	 * symbol table.
	 * 
	 * @param key
	 *            the key
	 * @param val
	 *            the value
	 * @throws NullPointerException
	 *             if {@code key} is {@code null}
	 */
	public void put(String key, Value val) {
		// count changes only for a key not already holding a value.
		if (!has(key))
			count++;
		root = put(root, key, val, 0);
	}

	private Element put(Element element, String key, Value val, int d) {
		char c = key.charAt(d);
		if (element == null) {
			element = new Element();
			element.c = c;
		}
		if (c < element.c)
			element.left = put(element.left, key, val, d);
		else if (c > element.c)
			element.right = put(element.right, key, val, d);
		else if (d < key.length() - 1)
			element.mid = put(element.mid, key, val, d + 1);
		else
			element.val = val;
		return element;
	}

	/**
	 * Returns the string in the symbol table that is the longest prefix of
	 * {@code str}, or an empty string if no such string.
	 * 
	 * @param str
	 *            the query string
	 * @return the string in the symbol table that is the longest prefix of
	 *         {@code str}, an empty string if no such string, or {@code null}
	 *         if {@code str} is {@code null} or empty
	 */
	public String longestPrefix(String str) {
		if (str == null || str.length() == 0)
			return null;
		int length = 0;
		Element ele = root;
		int i = 0;
		while (ele != null && i < str.length()) {
			char c = str.charAt(i);
			if (c < ele.c)
				ele = ele.left;
			else if (c > ele.c)
				ele = ele.right;
			else {
				i++;
				// Records how far the match has reached at each node that ends a stored key. With
				// keys "she" and "shells", the query "shellsort" gives "shells" and "shel" gives
				// "she".
				if (ele.val != null)
					length = i;
				ele = ele.mid;
			}
		}
		return str.substring(0, length);
	}
}
