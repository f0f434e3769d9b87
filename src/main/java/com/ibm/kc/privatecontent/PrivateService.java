package com.ibm.kc.privatecontent;

import com.ibm.kc.lucene.LuceneSearchManager;

/**
 * This class provides the services that other plug-ins can use for private
 * content only.
 */
public class PrivateService {

	/**
	 * One manager is created when the class loads, and every caller shares it.
	 */
	private static LuceneSearchManager searchService = new LuceneSearchManager();

	private PrivateService() {
	}

	public static LuceneSearchManager getSearchService() {
		return searchService;
	}
}
