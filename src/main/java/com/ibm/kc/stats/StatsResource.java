package com.ibm.kc.stats;

import com.ibm.kc.Instance;
import com.ibm.kc.content.Book;
import com.ibm.kc.content.Repository;
import com.ibm.kc.content.Statistics;

/**
 * The state of the installed content.
 */
public final class StatsResource {

	private StatsResource() {
	}

	/**
	 * Whether the index is ready: the books of the conf.path folders have been found and none
	 * of them is being indexed.
	 */
	public static boolean isIndexReady() {
		if (!Statistics.isStarted()) {
			return false;
		}
		Repository repo = Instance.getRepository();
		for (String key : repo.sources(false)) {
			Book book = repo.getBook(key);
			if (book != null && book.isIndexing()) {
				return false;
			}
		}
		return true;
	}
}
