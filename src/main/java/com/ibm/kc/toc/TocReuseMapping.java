package com.ibm.kc.toc;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, per source, the sorted set of normalized topic href paths (the
 * product part replaced by a hash of its source path). The mapping is used to
 * find topics reused across sources and is persisted in the disk cache.
 */
class TocReuseMapping {

	/**
	 * Reuse paths of one source, held in a TreeSet so they stay sorted and unique.
	 */
	static class Book {
		private String key = null;

		private long lastProcessed = 0;

		private Set<String> paths = null;

		Book(String key) {
			this.key = key;
			paths = new TreeSet<String>();
		}

		/**
		 * Add a encoded path to the book.
		 * 
		 * @param hashed
		 *            hashed path
		 * 
		 *            NOTE: 1. This is only used for loading disk cache
		 */
		protected void addEncodedPath(String hashed) {
			// Cached values are already hashed, so they are stored without normalize.
			if (Strings.isNotBlank(hashed)) {
				if (!paths.contains(hashed)) {
					paths.add(hashed);
				}
			}
		}

		/**
		 * Add a path to the book.
		 * 
		 * @param href
		 *            source path
		 */
		public void addPath(String href, Repository repo) {

			if (Strings.isBlank(href)) {
				return;
			}

			// PATTERN_SHORTEN_HREF keeps only the segment after the product key.
			// "name.kc/topics/a.html" becomes "<hex>/topics", where <hex> is the hash of the
			// source path. An href with fewer than two slashes, or a key without a source path,
			// yields null and is skipped.
			String hashed = normalize(href, PATTERN_SHORTEN_HREF, repo);
			if (Strings.isNotBlank(hashed) && !paths.contains(hashed)) {
				paths.add(hashed);
			}
		}

		/**
		 * Key of the book
		 * 
		 * @return the key of the book
		 */
		public String getKey() {
			return key;
		}

		/**
		 * Last time when the key was updated.
		 * 
		 * @return the last modified time in milliseconds
		 */
		public long getLastProcessed() {
			return lastProcessed;
		}

		/**
		 * Get the paths of the book. It is a sorted set.
		 * 
		 * @return the paths of the book
		 */
		public Set<String> getPaths() {
			return paths;
		}

		/**
		 * Get the paths as string delimited by ","
		 * 
		 * @return the paths as a delimeted string
		 */
		public String getPathsAsString() {
			// Comma-joined so load can split it back, which means a path containing a comma would
			// not survive the round trip. An empty set gives "", which load skips as blank.
			StringBuilder builder = new StringBuilder();
			for (Iterator<String> iter = paths.iterator(); iter.hasNext();) {
				String value = iter.next();
				builder.append(value);
				if (iter.hasNext())
					builder.append(CHAR_COMMA);
			}
			return builder.toString();
		}

		/**
		 * Set up the last updated timestamp.
		 * 
		 * @param lastModified
		 *            the last modified timestamp
		 */
		public void setLastProcessed(long lastModified) {
			this.lastProcessed = lastModified;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(CHAR_HASH).append(key).append(CHAR_NEW_LINE);
			builder.append(key).append(CHAR_EQUAL);
			for (Iterator<String> iter = paths.iterator(); iter.hasNext();) {
				String value = iter.next();
				builder.append(value);
				if (iter.hasNext()) {
					builder.append(CHAR_COMMA).append(CHAR_ESCAPE)
							.append(CHAR_NEW_LINE);
				}
			}
			builder.append(CHAR_NEW_LINE);
			return builder.toString();
		}

	}

	/**
	 * Shared across all sources and callers. Entries stay until removeSource or a later load
	 * replaces them.
	 */
	private static final Map<String, Book> BOOKS = new ConcurrentHashMap<String, Book>();
	private static final DiskCache<Object> CACHE = new DiskCache<Object>();
	/**
	 * CHAR_NEW_LINE follows the platform, so toString output differs between systems.
	 */
	private static final String CHAR_COMMA = ",", CHAR_EQUAL = " = ",
			CHAR_ESCAPE = "\\", CHAR_HASH = "# ", CHAR_NEW_LINE = System
					.getProperty("line.separator"), CHAR_SLASH = "/";
	private static final Logger LOG = LoggerFactory
			.getLogger(TocReuseMapping.class);
	/**
	 * FULL keeps everything after the first slash. SHORTEN needs at least two slashes and keeps
	 * only the second segment.
	 */
	private static final Pattern PATTERN_FULL_HREF = Pattern
			.compile("([^/]+)/(.*)"), PATTERN_SHORTEN_HREF = Pattern
			.compile("([^/]+)/([^/]+)/.*");
	private static final String TOC_REUSE = "tocreuse";

	/**
	 * Add a path to the corresponding book. If the book does not exist, it will
	 * be created first. Then add a path into the book.
	 * 
	 * @param source
	 *            the source key
	 * @param href
	 *            the topic href path
	 */
	private static void addPath(String source, String href, Repository repo) {
		Book book = getBook(source);
		book.addPath(href, repo);
	}

	/**
	 * Add a source for topic reuse mapping. The cached mapping is loaded when
	 * it is at least as recent as the source, otherwise the mapping is built.
	 * 
	 * @param source
	 *            source name
	 */
	public static void addSource(String source, Repository repo) {
		if (isMostRecent(source)) {
			load(source);
		} else {
			// only build mapping when a source need to rebuild the mapping
			buildMapping(source, repo);
		}
	}

	/**
	 * Build mapping for the specified source and synchronize the
	 * classification of topics reused in other sources.
	 * 
	 * @param source
	 *            the source name
	 */
	private static void buildMapping(final String source, final Repository repo) {

		LOG.info("Building toc reuse mapping for {}", source);

		// Paths are added to the book already held for source, if any.
		List<Toc> tocs = TocTree.loadTocTree(repo, source, Locales.NO_LOCALE);

		final TocClassificationHelper helper = new TocClassificationHelper(repo);

		try {
			new TocVisitor(repo, Locales.NO_LOCALE)
					.foreach(new Closure<Toc>() {
						@Override
						public void execute(Toc toc) {
							// ingore wrappers
							if (!TocUtils.isWrapper(toc)
									&& Strings.isNotBlank(toc.getHref())) {
								String href = toc.getHref();
								TocReuseMapping.addPath(source, href, repo);

								// update classification
								helper.addFoundIn(source, toc);

								// Copied so that removing source does not change the list returned
								// by getFoundInCandidates.
								List<String> keys = new ArrayList<String>(TocReuse
										.getFoundInCandidates(href, repo));
								if (keys.contains(source)) {
									keys.remove(source);
								}

								if (keys.size() > 0) {
									// need to synchronize linking/classification
									for (String key : keys) {
										Collection<Toc> reuseTocs = helper
												.findTocs(key, href);
										for (Toc reuseToc : reuseTocs) {
											// equals can match distinct objects, which the
											// identity check in mergeClassification does not
											// catch.
											if (toc.equals(reuseToc)) {
												continue;
											}
											// These are live map references, so the "After" debug
											// lines show the merged state of the same maps.
											Map<String, String> sourceClassifications = helper
													.getClassification(toc);
											Map<String, String> reuseClassifications = helper
													.getClassification(reuseToc);
											LOG.debug(
													"Before source classification: {}",
													sourceClassifications);
											LOG.debug(
													"Before reuse classification: {}",
													reuseClassifications);
											// synchronize the linking
											helper.addFoundIn(key, toc);
											// synchronize the
											// product/operatingsystem/media
											helper.mergeClassification(toc,
													reuseToc);
											LOG.debug(
													"After source classification: {}",
													sourceClassifications);
											LOG.debug(
													"After reuse classification: {}",
													reuseClassifications);
										}
									}
								}

								// Every source sharing this href, including this one, is tagged so
								// release writes its classification.
								if (keys.size() > 0) {
									keys.add(source);
									LOG.debug(
											"Found href {} reused in {}",
											href, keys.toString());
									// tag all changed source
									for (String key : keys) {
										helper.markModifiedSource(key);
									}
								}
							}
						}
					}).process(tocs);
		} finally {
			// This also runs when the visit fails. Classifications are released first, then the
			// book is saved with the paths added so far.
			helper.release();
			// make sure mapping always be saved to be most updated
			save(source);
		}
	}

	/**
	 * Get the book with the matching key. If no matching one, create one first.
	 * 
	 * @param key
	 *            the key of the book
	 * @return the matching book
	 */
	private static Book getBook(String key) {
		// Creates an empty book on first use. Later calls return the same instance.
		if (!BOOKS.containsKey(key)) {
			BOOKS.put(key, new Book(key));
		}
		return BOOKS.get(key);
	}

	/**
	 * Get all books.
	 * 
	 * @return all the mapping as books
	 */
	protected static Map<String, Book> getBooks() {
		return BOOKS;
	}

	/**
	 * Get the cache key for the book.
	 * 
	 * @param source
	 *            the source name
	 * @return the cache key for the book
	 */
	private static String getCacheKey(String source) {
		StringBuilder builder = new StringBuilder();
		// "name.kc" gives "name.kc/tocreuse". Its timestamp is read from
		// "name.kc/tocreuse.mapping".
		builder.append(source).append(CHAR_SLASH).append(TOC_REUSE);
		return builder.toString();
	}

	/**
	 * Get the encoded source path for the source. The source is the alias key.
	 * 
	 * @param key
	 *            the key of the source used by content set
	 * @param repo
	 *            reposiotry
	 * @return the encoded source path
	 */
	private static String getEncodedSourcePath(String key, Repository repo) {
		if (Strings.isNotBlank(key) && repo != null) {
			String sourcePath = repo.getSourcePath(key);
			if (Strings.isNotBlank(sourcePath)) {
				// Integer.toHexString prints a negative hashCode in unsigned form, so the result
				// has at most 8 hex digits and no sign. Different source paths can share a hash.
				return Integer.toHexString(sourcePath.hashCode());
			}
		}

		return null;
	}

	/**
	 * Is the source's timestamp, especially the map timestamp, is most recent
	 * to the mapping timestamp.
	 * 
	 * @param source
	 *            the source name
	 * @return true if the source is as recent as the mapping
	 */
	private static boolean isMostRecent(String source) {
		String cacheKey = getCacheKey(source);
		if (!CACHE.mappingExist(cacheKey))
			return false;
		long sourceCacheTime = DiskCache.getCacheTimestamp(source);
		long reuseCacheTime = DiskCache.getCacheTimestamp(cacheKey + ".mapping");
		// Equal timestamps count as current.
		return reuseCacheTime >= sourceCacheTime;
	}

	/**
	 * Load a book from the disk cache. Note that if the disk cache does not
	 * exist, it simply skips this call.
	 * 
	 * @param source
	 *            the source used by ingestion and content set
	 */
	private static void load(String source) {
		if (!CACHE.mappingExist(getCacheKey(source))) {
			return;
		}

		LOG.info("Loading topic reuse mapping for {}", source);

		Map<String, String> map = CACHE.getAsMap(getCacheKey(source));
		if (map != null) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				String value = map.get(key);
				if (value != null) {
					// Each stored key replaces any book in memory with a new one built from the
					// cached paths.
					Book book = new Book(key);
					// Uses the key's own cache timestamp, as save does.
					book.setLastProcessed(DiskCache.getCacheTimestamp(key));
					String[] paths = value.split(CHAR_COMMA);
					for (String path : paths) {
						book.addEncodedPath(path);
					}

					BOOKS.put(key, book);
				}
			}
		}

		// TocReuse is refreshed after every change to BOOKS, here as in save and removeSource.
		TocReuse.refresh();

		LOG.info("Finish loading topic reuse mapping for {}", source);
	}

	/**
	 * Get the normalized path given the paramter. If the parameter does not
	 * follow the pattern, it returns null.
	 * 
	 * @param value
	 *            the populated path
	 * @return the normalized path with encoded source path
	 */
	private static String normalize(String value, Pattern pattern,
			Repository repo) {

		String hashedHref = null;

		if (Strings.isNotBlank(value)) {

			Matcher matcher = pattern.matcher(value);
			// matches() requires the whole value to fit the pattern. Both patterns have exactly
			// two groups.
			if (matcher.matches() && matcher.groupCount() == 2) {
				String productKey = matcher.group(1);
				String path = matcher.group(2);

				String sourcePathHash = getEncodedSourcePath(productKey, repo);
				if (Strings.isNotBlank(sourcePathHash)) {
					hashedHref = sourcePathHash + CHAR_SLASH + path;
				}
			}
		}

		return hashedHref;
	}

	/**
	 * Get the normalized path given the href. If the href does not follow the
	 * pattern, it returns null.
	 * 
	 * @param href
	 *            the populated href path
	 * @return the normalized path with encoded source path
	 */
	protected static String normalize(String href, Repository repo) {
		return normalize(href, PATTERN_FULL_HREF, repo);
	}

	/**
	 * Remove the book specified by the source. If the source does not exist, it
	 * simply skip the book.
	 * 
	 * @param source
	 *            the source used by ingestion and content set
	 */
	public static void removeSource(String source, final Repository repo) {

		// Only sources with a book in memory are processed. Others are skipped without logging.
		if (BOOKS.containsKey(source)) {

			LOG.info("Removing toc reuse mapping for {}", source);

			List<Toc> tocs = TocTree.loadTocTree(repo, source, Locales.NO_LOCALE);

			final TocClassificationHelper helper = new TocClassificationHelper(repo);

			try {
				new TocVisitor(repo, Locales.NO_LOCALE)
						.foreach(new Closure<Toc>() {
							@Override
							public void execute(Toc toc) {
								// ignore wrappers
								if (!TocUtils.isWrapper(toc)) {
									String href = toc.getHref();
									List<String> keys = TocReuse
											.getFoundInCandidates(href, repo);
									for (String key : keys) {
										Collection<Toc> reuseTocs = helper
												.findTocs(key, href);
										for (Toc reuseToc : reuseTocs) {
											helper.removeFoundIn(source,
													reuseToc);
											helper.removeProduct(source,
													reuseToc);
										}
										// tag modified product
										helper.markModifiedSource(key);
									}
								}
							}
						}).process(tocs);
			} finally {
				// The book is dropped and TocReuse refreshed even if the visit fails.
				BOOKS.remove(source);
				helper.release();
				TocReuse.refresh();
			}

		}
	}

	/**
	 * Save the book as disk copy. If the source name does not exist, simply
	 * skip the operation.
	 * 
	 * @param source
	 *            the source name
	 */
	private static void save(String source) {
		if (BOOKS.containsKey(source)) {

			LOG.info("Persisting topic reuse mapping for {}", source);

			// The stored map holds a single entry: this source's comma-joined paths.
			Map<String, String> maps = new HashMap<String, String>();
			Book book = BOOKS.get(source);
			// lastProcessed takes the source's own cache timestamp before writing.
			book.setLastProcessed(DiskCache.getCacheTimestamp(source));
			maps.put(source, book.getPathsAsString());
			CACHE.put(getCacheKey(source), maps);

			TocReuse.refresh();
		}
	}
}
