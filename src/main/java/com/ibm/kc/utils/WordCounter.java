/*
 * Keeps a multiset of words: found raises a word's count, hit lowers it and drops the word at
 * zero, so size counts words still outstanding.
 */
package com.ibm.kc.utils;

import java.util.HashMap;
import java.util.Map;

public class WordCounter {
	private class Count {
		int count = 0;

		@Override
		public String toString() {
			return Integer.toString(count);
		}
	}

	private final Map<String, Count> dictionary = new HashMap<String, Count>();

	public void found(String word) {
		Count c = dictionary.get(word);
		if (c == null) {
			c = new Count();
			dictionary.put(word, c);
		}
		c.count++;
	}

	public int hit(String word) {
		Count c = dictionary.get(word);
		if (c == null)
			return -1;
		// An unknown word gives -1; after two founds, hits return 1, then 0, which also removes
		// the entry.
		int ans = --c.count;
		if (ans == 0)
			dictionary.remove(word);
		return ans;
	}

	public boolean remove(String word) {
		return dictionary.remove(word) != null;
	}

	public boolean hasMore() {
		return !dictionary.isEmpty();
	}

	public int size() {
		return dictionary.size();
	}
}
