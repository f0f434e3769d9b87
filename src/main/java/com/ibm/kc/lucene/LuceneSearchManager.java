package com.ibm.kc.lucene;

import com.ibm.common.Predef;
import com.ibm.common.collect.Maps;
import com.ibm.common.core.Provider;
import com.ibm.kc.utils.Caches;
import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.ChainedFilter;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.util.Counter;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KC search engine (a.k.a. search manager) based on Lucene
 * 
 *
 */
public class LuceneSearchManager implements SearchService {
	private static final Logger LOG = LoggerFactory.getLogger(LuceneSearchManager.class);
	private static final Caches.Cache CACHE = Caches.CacheFactory.get(LuceneSearchManager.class);
	/**
	 * 86,400,000 ms, which fits in int arithmetic. It is passed to the cache as a cutoff one day
	 * before now.
	 */
	private static final long ONE_DAY = 24 * 3600 * 1000;
	/** Selects necessary fields to load search result */
	private static final FieldSelector FIELD_SELECTOR = new MapFieldSelector(new String[] {
			MetaData.key.name(), MetaData.scope.name(), MetaData.title.name(),
			MetaData.description.name(), MetaData.type.name(), MetaData.product.name(), MetaData.activity.name(),
			MetaData.operatingsystem.name(), MetaData.modified.name() });
	/**
	 * Read once at construction. Caps every search, including the warm-up collector.
	 */
	private final int maxResult = IndexConfig.maxResult();
	private final Searchers searchers;
	private final IndexPool pool = new IndexPool();

	public LuceneSearchManager() {
		LOG.info("Initializing Lucene search engine...");
		// The catalog is read only when auto-indexing is off. Each line is "source" or
		// "source/locale", e.g. "prod/fr_FR". An empty line enables an empty source name under
		// NO_LOCALE.
		boolean readonly = !IndexConfig.isAutoIndex();
		if (readonly) { // Load index catalog
			String indexCatalog = IndexConfig.preCatalog();
			if (indexCatalog != null) {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				InputStream in = loader.getResourceAsStream(indexCatalog);
				if (in != null) {
					LOG.info("Populating index catalog using {}...", indexCatalog);
					Scanner scanner = new Scanner(in);
					try {
						int count = 0;
						while (scanner.hasNextLine()) {
							String line = scanner.nextLine();
							String[] parts = line.split("/", 2);
							String source = parts[0].trim();
							Locale lang = parts.length == 1 ? Locales.NO_LOCALE : Locales.of(parts[1].trim());
							pool.enable(source, lang);
							++count;
						}
						LOG.info("Found {} indexes.", count);
					} finally {
						scanner.close();
					}
				}
			}
		}
		this.searchers = new Searchers(pool, new DictionaryBasedWarmer(), null);
	}

	/**
	 * Collects documents using specified docs
	 * 
	 * @param searcher
	 * @param topDocs
	 * @param locale
	 * @return
	 */
	static List<Searchable> collect(final IndexSearcher searcher, final TopDocs topDocs, final Locale locale,
			int start, int total) {
		long stop = System.currentTimeMillis();
		List<Searchable> hits = new ArrayList<Searchable>();
		// a document number means something only to the searcher that found it
		final String prefix = (locale == null ? "" : locale.toString()) + '@' + System.identityHashCode(searcher) + '#';
		// A negative start is clamped to 0. The loop stops at start + total or the end of
		// scoreDocs, whichever comes first.
		if (start < 0)
			start = 0;
		for (int i = start; i < topDocs.scoreDocs.length && i < start + total; i++) {
			final ScoreDoc hit = topDocs.scoreDocs[i];
			Searchable searchable = CACHE.get(prefix + hit.doc, new Provider<Searchable>() {
				@Override
				public Searchable get() {
					try {
						Document doc = searcher.doc(hit.doc, FIELD_SELECTOR);
						return new LuceneSearchable(doc, hit.score);
					} catch (IOException e) {
						String msg = "Failed to retrieve Lucene document #" + hit.doc;
						LOG.warn(msg, e);
					}
					return null;
				}
			}, stop - ONE_DAY);
			// Documents that failed to load (provider returned null) are skipped, so fewer than
			// total hits may be returned.
			if (searchable != null)
				hits.add(searchable);
		}
		if (LOG.isDebugEnabled()) {
			String t = "Fetched %s docs(s) in %d milli-seconds.";
			stop = System.currentTimeMillis() - stop;
			LOG.debug(String.format(t, hits.size(), stop));
		}
		return hits;
	}

	public SearchResult search(String keywords) {
		return search(keywords, null);
	}

	@Override
	public SearchResult search(String q, Locale locale, String... parameters) {
		return search(q, null, locale, parameters);
	}

	@Override
	public SearchResult search(String q, String sortParam, Locale locale, String... parameters) {
		return search(q, sortParam, locale, 0, maxResult, parameters);
	}

	/**
	 * Includes an index provided by specified library for given locale
	 */
	public void includeIndex(String library, Locale locale) {
		// The searchers for this locale are expired so the next search sees the newly included
		// index.
		pool.enable(library, locale);
		try {
			searchers.expire(locale);
		} catch (IOException e) {
			LOG.error("Found error when include index " + library, e);
		}
	}

	/**
	 * Searches and returns the search result. See {@link #search}
	 * 
	 * @param q
	 * @param locale
	 * @param parameters
	 * @return
	 */
	@Override
	public SearchResult search(final String q, String sortParam, final Locale locale, final int start, int total,
			String... parameters) {
		// A search needs either a query or at least one key/value filter pair.
		assert q != null || parameters.length >= 2;
		try {
			IndexSearcher searcher = searchers.acquire(locale);
			assert searcher != null;
			try {
				final Analyzer analyzer = Analyzers.getAnalyzer(locale);
				BooleanQuery bQuery = null;
				// Arranges query
				if (q != null && q.length() > 0) {
					Query query = null;
					bQuery = new BooleanQuery();
					QueryParser.Operator op = IndexConfig.isDefaultAnd() ? QueryParser.Operator.AND
							: QueryParser.Operator.OR;
					QueryParser qp = new QueryParser(Version.LUCENE_35, MetaData.title.name(), analyzer);
					qp.setDefaultOperator(op);
					try {
						query = qp.parse(q);
						query.setBoost(2);
						bQuery.add(query, BooleanClause.Occur.SHOULD);
					} catch (ParseException e) {
						LOG.warn("Invalid query met: " + q, e);
					}
					qp = new QueryParser(Version.LUCENE_35, MetaData.keywords.name(), analyzer);
					qp.setDefaultOperator(op);
					try {
						query = qp.parse(q);
						query.setBoost(2);
						bQuery.add(query, BooleanClause.Occur.SHOULD);
					} catch (ParseException e) {
						LOG.warn("Invalid query met: " + q, e);
					}
					qp = new QueryParser(Version.LUCENE_35, MetaData.content.name(), analyzer);
					qp.setDefaultOperator(op);
					try {
						query = qp.parse(q);
						query.setBoost(1);
						bQuery.add(query, BooleanClause.Occur.SHOULD);
					} catch (ParseException e) {
						LOG.warn("Invalid query met: " + q, e);
					}
				}
				// Arranges filters (if there are any).
				Collection<Filter> interAtts = new ArrayList<Filter>();
				// Parameters are alternating key/value pairs. ".locale" keys are skipped.
				for (Map.Entry<String, String> pair : Maps.create(parameters).entrySet()) {
					final String att = pair.getKey(); // meta-data's name
					if (att == null || ".locale".equals(att))
						continue;
					// "modified" field
					if (MetaData.modified.name().equals(att)) {
						// If it is surrounded by []'s then it is treated as a range,
						// TO is used to separate the start and end of the range, and the
						// values are treated as strings.
						String range = pair.getValue();
						// Range form "[from TO to]", at least 8 characters as in "[a TO b]". Both
						// ends are inclusive and compared as strings, and the filter is cached per
						// locale, attribute and range.
						if (range.length() >= 8 && Predef.first(range) == '[' && Predef.last(range) == ']' && range.contains(" TO ")) {
							int pos = range.indexOf(" TO ");
							String from = range.substring(1, pos);
							String to = range.substring(pos + 4, range.length() - 1);
							interAtts.add(CACHE.get(locale + "/" + att + '=' + range,
									new Provider<Filter>() {
										public Filter get() {
											return new CachingWrapperFilter(new TermRangeFilter(
													att, from, to, true, true));
										}
									}, System.currentTimeMillis() - ONE_DAY));
							continue; // ignore further processing of attribute: process the next one
						}
					}
					// The attribute value is treated as a string.
					// Values separated by the "," character are alternatives,
					// for example: prodlist=websphere,rad,clm, which means one of the
					// chosen values should be applicable.
					Collection<Filter> intraAtts = new ArrayList<Filter>();
					// Comma-separated values are OR-ed, e.g. "a,b". A value yielding no parts adds
					// no filter for that attribute.
					for (final String value : iterate(pair.getValue(), ',')) {
						intraAtts.add(CACHE.get(locale + "/" + att + '=' + value,
								new Provider<Filter>() {
									public Filter get() {
										return new CachingWrapperFilter(new QueryWrapperFilter(
												new TermQuery(new Term(att, value))));
									}
								}, System.currentTimeMillis() - ONE_DAY));
					}
					if (intraAtts.isEmpty())
						continue;
					interAtts.add(new ChainedFilter(intraAtts.toArray(new Filter[intraAtts.size()]), ChainedFilter.OR));
				}
				// Create a ChainedFilter to apply the various logic operations.
				ChainedFilter filter = interAtts.isEmpty() ? null : new ChainedFilter(interAtts
						.toArray(new Filter[interAtts.size()]), ChainedFilter.AND);
				Query query = null;
				if (bQuery == null) {
					if (filter == null) // No query and no filters? Return nothing.
						return LuceneSearchResult.emptyResult();
					// We have no "q" query...just apply the filter on all the docs
					query = new ConstantScoreQuery(filter);
					filter = null; // query contains the filter, null it out for the
								   // search call
				} else {
					query = bQuery;
				}
				// While warming up, collect with a 1-second time limit
				TopDocs topDocs = null;
				// While warming, collection is limited to 1000 ticks of Lucene's global counter.
				// On timeout the partial hits are kept, and sortParam is ignored.
				if (searchers.isWarming(locale)) {
					Counter clock = TimeLimitingCollector.getGlobalCounter();
					long baseline = clock.get();
					final TopScoreDocCollector orig = TopScoreDocCollector.create(maxResult, true);
					TimeLimitingCollector collector = new TimeLimitingCollector(orig, clock, 1000);
					collector.setBaseline(baseline);
					try {
						searcher.search(query, filter, collector);
					} catch (TimeLimitingCollector.TimeExceededException e) {
						LOG.error("found error.", e);
					}
					topDocs = orig.topDocs();
				} else {
					Sort sort = LuceneKit.createSort(sortParam);
					topDocs = search(searcher, query, filter, maxResult, sort);
				}
				List<Searchable> docs = collect(searcher, topDocs, locale, start, total);
				// The reported total is the number of collected docs, capped at maxResult, not
				// totalHits.
				return new LuceneSearchResult(docs, topDocs.scoreDocs.length, start);
			} finally {
				// The searcher is released even when the search throws.
				searchers.release(searcher);
			}
		} catch (IOException e) {
			LOG.error("Found error when do search", e);
			return LuceneSearchResult.emptyResult();
		}
	}

	/**
	 * Executes the search against the Lucene index.
	 * 
	 * @param searcher
	 * @param query
	 * @param filter
	 * @param maxResult
	 * @return
	 */
	static TopDocs search(IndexSearcher searcher, Query query, Filter filter, int maxResult, Sort sort) {
		assert query != null;
		TopDocs result = null;
		long stop = System.currentTimeMillis();
		try {
			if (sort == null) {
				result = searcher.search(query, filter, maxResult);
			} else {
				result = searcher.search(query, filter, maxResult, sort);
			}
		} catch (IOException e) {
			LOG.error("Failed to search using Lucene.", e);
			// A failed search is reported as zero hits, not as an error.
			result = new TopDocs(0, new ScoreDoc[0], 0);
		}
		if (LOG.isDebugEnabled()) {
			int maxDoc = searcher.getIndexReader().numDocs();
			String msg = "Found {} hit(s) among {} docs in {} milli-seconds.";
			LOG.debug(msg, new Object[] { result.totalHits, maxDoc, System.currentTimeMillis() - stop });
		}
		return result;
	}

	/**
	 * Iterates the string using specified splitter
	 * 
	 * @param att
	 *            the string to split
	 * @param splitter
	 * @return an iterable to split given string
	 */
	public static Iterable<String> iterate(final String att, final char splitter) {
		// Leading splitters are skipped. start is -1 for null or all-splitter input. Example:
		// ",,a,b" with ',' gives start 2.
		int start; // skip leading splitters first
		if (att != null) {
			int pos = 0;
			while (pos < att.length()) {
				if (att.charAt(pos) != splitter)
					break;
				++pos;
			}
			start = pos < att.length() ? pos : -1;
		} else {
			start = -1;
		}
		return new Iterable<String>() {
			public Iterator<String> iterator() {
				return new StringIterator(att, splitter, start);
			}
		};
	}

	public void withdraw(String library) {
		// The source is removed from the pool before its documents are deleted. Then all searchers
		// are expired.
		pool.disable(library);
		LuceneKit.deleteDocument(library);
		try {
			searchers.expireAll();
		} catch (Exception e) {
			LOG.error("error when refresh indexSearcher", e);
		}
	}
}
