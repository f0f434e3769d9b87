/*
 * Builds the search index for newly added content in each of its locales plus Locales.NO_LOCALE,
 * then includes it in the private search service. When content is removed, its key is withdrawn
 * from that service.
 */
package com.ibm.kc.privatecontent;

import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.lucene.IndexConfig;
import com.ibm.kc.lucene.IndexPullByToc;
import com.ibm.kc.lucene.LuceneSearchManager;
import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prebuild index upon private content including all locales.
 */
public class PreBuilder extends ContentChangeHandler {
	private static final Logger LOG = LoggerFactory.getLogger(PreBuilder.class);

	@Override
	public void contentAdded(String key, Repository repo) {
		LuceneSearchManager lsm = PrivateService.getSearchService();
		
		Collection<Locale> locales = repo.availableLocales(key);
		locales.add(Locales.NO_LOCALE);
		for (Locale locale : locales) {
			// Stops building further locales once indexing is no longer running; locales already
			// built stay included.
			if (!IndexConfig.isRunning()) {
				break;
			}
			try {
				IndexPullByToc.INSTANCE.execute(repo, locale, key);	
				lsm.includeIndex(key, locale);
			} catch (IOException e) {
				LOG.error("Failed to pre-build index.", e);
			}
		}
	}

	@Override
	public void contentRemoved(String key, Repository repo) {
		PrivateService.getSearchService().withdraw(key);
	}
}
