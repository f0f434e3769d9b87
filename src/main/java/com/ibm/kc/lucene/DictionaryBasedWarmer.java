/*
 * Warms a new IndexSearcher by running single-term content searches with words taken line by line
 * from a dictionary.txt resource, loading a fixed set of stored fields for each hit. Warming stops
 * after 1000 searches or once the average time per search since the start drops below the
 * configured threshold. It does nothing when the dictionary cannot be found as a file. All warm
 * calls share one static Scanner for reading the dictionary.
 */
package com.ibm.kc.lucene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherWarmer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DictionaryBasedWarmer implements SearcherWarmer {

	private static final Logger LOG = LoggerFactory.getLogger(DictionaryBasedWarmer.class);
	private static final int MAX_WARM_SEARCH = 1000;

	private static final File dictionary;
	/**
	 * Holds the shared position in the dictionary: each warm call continues where the last one
	 * stopped and wraps to the first line at the end.
	 */
	private static Scanner scanner;

	static {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource("dictionary.txt");
		// FileUtils.toFile yields null both for a missing resource and for a URL that is not a
		// file: URL, and either case disables warming.
		dictionary = FileUtils.toFile(url);
		if (dictionary == null) {
			LOG.info("Searcher warmer is disabled due to missing 'dictionary.txt'.");
		}
	}

	/**
	 * Runs keyword searches taken from the dictionary until the average
	 * search time drops below the configured threshold or the search limit
	 * is reached.
	 */
	@Override
	public void warm(final IndexSearcher searcher) throws IOException {

		if (dictionary == null)
			return;

		final long start = System.currentTimeMillis();
		String keyword;
		TopDocs docs;
		final FieldSelector fs = new MapFieldSelector(new String[] {
                MetaData.key.name(), MetaData.title.name(), MetaData.description.name(),
                "type", "product", "version",
				MetaData.modified.name() });

		long threshold = IndexConfig.warmerThreshold();
		// Starting at the threshold makes the loop run at least one search.
		long avg = threshold;

		try {

			for (int i = 1; i <= MAX_WARM_SEARCH && avg >= threshold; i++) {

				keyword = nextKeyword();

				Query termQuery = new TermQuery(new Term(MetaData.content
						.name(), keyword));
				BooleanQuery q = new BooleanQuery();
				q.add(termQuery, BooleanClause.Occur.MUST);

				docs = searcher.search(q, IndexConfig.maxResult());
				for (ScoreDoc sd : docs.scoreDocs) {
					searcher.doc(sd.doc, fs);
				}

				// The average covers all elapsed time, hit loading included, truncated to whole
				// milliseconds: with a threshold of 50 ms and 400 ms spent after 10 searches, avg
				// is 40 and the loop ends.
				avg = System.currentTimeMillis() - start;
				avg /= i;

				if (LOG.isDebugEnabled() && i % 10 == 0)
					LOG.info("Initiated {} searches (avg {} ms)...", i, avg);
			}
			LOG.info("Searcher warming succeeded.");

		} catch (FileNotFoundException e) {
			LOG.info("Dictionary is missing. Abort warming up.");
		} catch (NoSuchElementException e) {
			// With an empty dictionary, nextLine on the freshly opened scanner throws this on the
			// first keyword.
			LOG.error("Empty dictionary. Abort warming up.");
		}

	}

	/**
	 * Synchronized because the scanner is static state shared by every warmer. A new scanner
	 * restarts at the first line when none exists yet or the current one is exhausted.
	 */
	private static synchronized String nextKeyword()
			throws FileNotFoundException {
		if (scanner == null || !scanner.hasNextLine()) {
			scanner = new Scanner(dictionary);
		}

		return scanner.nextLine();
	}

}
