package com.ibm.kc.toc;

import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.TernarySearchTries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Determine possible map/topics' sources based on given href
 * 
 */
public class TocReuse {

	private static final String CHAR_QUESTION = "?";
	
	/**
	 * Stays null until the first refresh, and until then every lookup returns an empty list.
	 */
	private static TernarySearchTries<List<String>> tries = null;

	/**
	 * "a/b/c.html?x=1" is cut to "a/b/c.html", normalized, and matched by its longest stored
	 * prefix. The product keys for that prefix are returned, or an empty list.
	 */
	public static List<String> getFoundInCandidates(String href, Repository repo) {
		if (tries != null && !Strings.isBlank(href)) {
			// If href includes a question mark, chop off anything following the mark
			// since they are just query parameters.
			if (href.indexOf(CHAR_QUESTION) != -1) {
				href = href.substring(0, href.indexOf(CHAR_QUESTION));
			}
			List<String> productKeys = null;
			String normalizedHref = TocReuseMapping.normalize(href, repo);
			if (Strings.isNotBlank(normalizedHref)) {
				String longestPrefix = tries.longestPrefix(normalizedHref);
				if (Strings.isNotBlank(longestPrefix)) {
					productKeys = tries.get(longestPrefix);
				}
			}
			if (productKeys != null) {
				return productKeys;
			}
			return Collections.emptyList();
		} else {
			return Collections.emptyList();
		}
	}
	
	static void refresh() {
		// Built completely before being swapped in, so lookups see either the old trie or the new
		// one, never a partial one.
		TernarySearchTries<List<String>> newTries = new TernarySearchTries<List<String>>();
		Map<String, TocReuseMapping.Book> books = TocReuseMapping.getBooks();
		Set<String> keys = books.keySet();
		// key is generally speaking a product code
		for (String key : keys) {
			TocReuseMapping.Book book = books.get(key);
			Set<String> paths = book.getPaths();
			// path points to a topic/map
			for (String path : paths) {
				// reuse the existing commonKeys to save resource
				List<String> commonKeys = null;
				// A path listed by several books shares one list holding each product key once.
				if (!newTries.has(path)) {
					commonKeys = new ArrayList<String>();
				} else {
					commonKeys = newTries.get(path);
				}
				if (!commonKeys.contains(key)) {
					commonKeys.add(key);
				}
				newTries.put(path, commonKeys);
			}
		}
		tries = newTries;
	}

}
