package com.ibm.kc.toc;

import com.ibm.common.core.Provider;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Caches;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods read and write the per-source classification maps in the disk cache. An instance
 * loads those maps lazily into classificationMaps and edits them in place. It records which
 * sources changed and writes them back in release.
 */
public class TocClassificationHelper {
	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TocClassificationHelper.class);

	public final static String ATTRIBUTE_FOUND_IN = "foundin";
	public final static String ATTRIBUTE_PRODUCT = "product";

	/**
	 * Delimiter of the tokens.
	 */
	public final static String CHAR_DELIMITER = " ";
	private final static String CHAR_SLASH = "/";
	private final static String CLASSIFICATION = "classification";
	private static final DiskCache<Object> CACHE = new DiskCache<Object>();
	private static final Caches.Cache CACHE_TOC_FINDER = Caches.CacheFactory.get(TocFinder.class);

	/**
	 * Gets filed-cache key.
	 *
	 * @param source
	 *            source name, like "name.kc".
	 * @return cache key.
	 */
	private static String getCacheKey(String source) {
		// One key per source: "name.kc" becomes "name.kc/classification". The same key with
		// ".mapping" appended carries the timestamp.
		return source + CHAR_SLASH + CLASSIFICATION;
	}

	/**
	 * Gets classification data map for specified tree.
	 *
	 * @param href
	 *            The reference of the tree.
	 * @param repo
	 *            A content repository.
	 * @return classification map as key=value like "publish"="1", or empty map if not found.
	 */
	public final static Map<String, String> getClassification(String href, Repository repo) {
		if (Strings.isNotBlank(href)) {
			// Maps are keyed by the de-localed href, as getClassification(Toc) stores them, so the
			// href must be de-localed before both splitting and lookup.
			href = Locales.deLocaled(href);

			// Limit 2 keeps only the first segment: "name.kc/en/toc.json#x" gives "name.kc". An
			// href without a slash is used whole.
			String source = href.split(CHAR_SLASH, 2)[0];
			String cacheKey = getCacheKey(source);
			Map<String, Map<String, String>> classifications = CACHE.getAsMap(cacheKey);

			if (classifications != null && classifications.containsKey(href)) {
				return classifications.get(href);
			}
			// if classification not found, we return an empty map
		}

		// Collections.emptyMap() is immutable, so callers must not put into the result.
		return Collections.emptyMap();
	}

	/**
	 * Gets the timestamp of the classification mapping of a source.
	 *
	 * @param source
	 *            source name.
	 */
	public final static long getLastModified(String source) {
		String cacheKey = getCacheKey(source);
		// For "name.kc" this reads the timestamp of "name.kc/classification.mapping".
		cacheKey += ".mapping";
		return DiskCache.getCacheTimestamp(cacheKey);
	}

	/**
	 * Gets source name from kc.
	 *
	 * @param toc
	 * @return the source name like "name.kc".
	 */
	public static String getSource(Toc toc) {
		String id = Locales.deLocaled(toc.getId());
		return id.split(TocClassificationHelper.CHAR_SLASH, 2)[0];
	}

	/**
	 * Checks if classification mapping cache is up-to-date compared with TOC cache.
	 *
	 * @param source
	 *            source name.
	 * @return true if the classification cache is up-to-date.
	 */
	public final static boolean isMostRecent(String source) {
		if (!CACHE.mappingExist(getCacheKey(source))) {
			return false;
		}

		// Check source cache's timestamp against classification cache's timestamp
		long sourceCacheTime = DiskCache.getCacheTimestamp(source);
		long classificationCacheTime = TocClassificationHelper.getLastModified(source);
		// Equal timestamps count as up to date.
		return classificationCacheTime >= sourceCacheTime;
	}

	/**
	 * Case-insensitive union of space-delimited tokens. Tokens of token1 keep their order and
	 * case. Tokens of token2 not already present are appended in order, each only once. Example:
	 * ("a B", "b c c") gives "a B c". Neither argument may be null: token1 is lower-cased and
	 * token2 is split.
	 */
	public final static String mergeTokens(String token1, String token2) {
		// Returning token1 unchanged lets callers detect "no change" with equals.
		if (Strings.isNotBlank(token1) && token1.equalsIgnoreCase(token2)) {
			return token1;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append(token1);
		String[] tokens1 = token1.toLowerCase().split(TocClassificationHelper.CHAR_DELIMITER);
		List<String> existingTokens = new ArrayList<String>();
		existingTokens.addAll(Arrays.asList(tokens1));

		String[] tokens2 = token2.split(TocClassificationHelper.CHAR_DELIMITER);
		for (String newToken : tokens2) {
			if (!existingTokens.contains(newToken.toLowerCase())) {
				// Avoids a leading space when token1 is empty.
				if (buffer.length() > 0) {
					buffer.append(TocClassificationHelper.CHAR_DELIMITER);
				}
				buffer.append(newToken);
				existingTokens.add(newToken.toLowerCase());
			}
		}

		return buffer.toString();
	}

	/**
	 * Persists a classification mapping to a source.
	 *
	 * @param source
	 *            source name.
	 * @param classification
	 *            The classification map.
	 */
	public final static void persistClassification(String source, Map<String, Map<String, String>> classification) {
		// Empty maps are never written, and classification must not be null.
		if (Strings.isNotBlank(source) && classification.size() > 0) {
			TocClassificationHelper.LOG.info("Persisting classification for {}", source);
			CACHE.put(getCacheKey(source), classification);
		}
	}

	/**
	 * Deletes the classification mapping by source.
	 *
	 * @param source
	 *            source name.
	 */
	public final static void removeClassification(String source) {
		if (Strings.isNotBlank(source)) {
			TocClassificationHelper.LOG.info("Removing classification for {}", source);
			// Removes the suffixed key, the same one getLastModified reads.
			CACHE.remove(getCacheKey(source) + ".mapping");
		}
	}

	private Map<String, Map<String, Map<String, String>>> classificationMaps = new HashMap<String, Map<String, Map<String, String>>>();
	private List<String> modifiedSources = new ArrayList<String>();
	private Repository repo = null;

	public TocClassificationHelper(Repository repo) {
		super();
		this.repo = repo;
	}

	/**
	 * The source marked modified is the one from the TOC's own id, not the source argument.
	 */
	protected void addFoundIn(String source, Toc toc) {
		// add classification if source exists
		if (!repo.exists(source)) {
			return;
		}

		// Null when the TOC has no href. Otherwise puts into this map change it in place.
		Map<String, String> classification = getClassification(toc);
		if (classification != null) {
			String newValue = source;
			if (classification.containsKey(ATTRIBUTE_FOUND_IN)) {
				String oldValue = classification.get(ATTRIBUTE_FOUND_IN);
				// merge values
				newValue = mergeTokens(oldValue, source);
				if (!oldValue.equals(newValue)) {
					classification.put(ATTRIBUTE_FOUND_IN, newValue);
					markModifiedSource(toc);
				}
			} else {
				classification.put(ATTRIBUTE_FOUND_IN, newValue);
				markModifiedSource(toc);
			}
		}
	}

	/**
	 * Finds TOC by source and HREF.
	 *
	 * @param source
	 *            source name.
	 * @param href
	 *            location of the TOC in TOC tree, like "#slug-slug" in
	 *            "source/locale/toc.json#slug-slug".
	 * @return array of expandable TOC, match to this HREF.
	 */
	public Collection<Toc> findTocs(String source, String href) {
		TocFinder tocFinder = getTocFinder(source);
		if (tocFinder != null) {
			return tocFinder.findByHref(href);
		}
		return Collections.emptyList();
	}

	/**
	 * A miss is not remembered, so each call for a source without a cached map reads the disk
	 * cache again. Returns null when the source is not in the repository or has no cached map.
	 */
	private Map<String, Map<String, String>> getClassification(String source) {
		if (!classificationMaps.containsKey(source)) {
			prepare(source);
		}
		if (classificationMaps.containsKey(source)) {
			return classificationMaps.get(source);
		} else {
			return null;
		}
	}

	public Map<String, String> getClassification(Toc toc) {
		// add classification to TOC for our location
		if (!Strings.isBlank(toc.getHref())) {
			String href = Locales.deLocaled(toc.getHref());
			String source = href.split(CHAR_SLASH, 2)[0];

			Map<String, Map<String, String>> map = getClassification(source);
			if (map != null && map.containsKey(href)) {
				return map.get(href);
			} else {
				// This new map is not stored in classificationMaps, so edits to the returned entry
				// are not written by release. When the source's map was loaded, the new entry goes
				// into that live map and is written.
				if (map == null) {
					map = new HashMap<String, Map<String, String>>();
				}
				map.put(href, new HashMap<String, String>());
				return map.get(href);
			}
		}
		return null;
	}

	private TocFinder getTocFinder(final String source) {
		if (source == null) {
			return null;
		}

		// Wrap the single thread building job to avoid repeating job
		long expiry = System.currentTimeMillis() - 180000;
		// The expiry passed is now minus 180000 ms, i.e. three minutes.
		return TocClassificationHelper.CACHE_TOC_FINDER.get(source, new Provider<TocFinder>() {
			@Override
			public TocFinder get() {
				return new TocFinder(source, repo);
			}
		}, expiry);
	}

	/**
	 * Each source is kept once, and only listed sources are written by release. TocReuseMapping
	 * calls this to tag every source involved in a reuse.
	 */
	protected void markModifiedSource(String source) {
		if (source != null && !modifiedSources.contains(source)) {
			modifiedSources.add(source);
		}
	}

	private void markModifiedSource(Toc toc) {
		if (toc != null) {
			String source = getSource(toc);
			markModifiedSource(source);
		}
	}

	/**
	 * After both passes each map holds the union of keys. Every shared key holds the mergeTokens
	 * union. Example: {product:"a"} and {product:"b", media:"x"} both end as {product:"a b",
	 * media:"x"}.
	 */
	public void mergeClassification(Toc toc1, Toc toc2) {
		// The same object means the same map, so there is nothing to merge.
		if (toc1 == toc2) {
			return;
		}

		Map<String, String> classification1 = getClassification(toc1);
		Map<String, String> classification2 = getClassification(toc2);
		if (classification1 != null && classification2 != null) {
			for (String key : classification1.keySet()) {
				if (classification2.containsKey(key)) {
					String value1 = classification1.get(key);
					String value2 = classification2.get(key);
					String common = mergeTokens(value1, value2);
					if (!value1.equals(common)) {
						classification1.put(key, common);
						markModifiedSource(toc1);
					}
					if (!value2.equals(common)) {
						classification2.put(key, common);
						markModifiedSource(toc2);
					}
				} else {
					String value1 = classification1.get(key);
					classification2.put(key, value1);
				}
			}
			for (String key : classification2.keySet()) {
				if (classification1.containsKey(key)) {
					String value1 = classification1.get(key);
					String value2 = classification2.get(key);
					String common = mergeTokens(value2, value1);
					if (!value2.equals(common)) {
						classification2.put(key, common);
						markModifiedSource(toc2);
					}
					if (!value1.equals(common)) {
						classification1.put(key, common);
						markModifiedSource(toc1);
					}
				} else {
					String value2 = classification2.get(key);
					classification1.put(key, value2);
				}
			}
		}
	}

	/**
	 * Map contents are written only for sources whose map was loaded. Otherwise touchAsMap is
	 * called on the key. Sources absent from the repository are skipped.
	 */
	private void persistModifiedClassification(String source) {
		if (repo.exists(source)) {
			TocClassificationHelper.LOG.info("Persisting modified classifications for {}", source);
			if (classificationMaps.containsKey(source)) {
				Map<String, Map<String, String>> classification = classificationMaps.get(source);
				CACHE.put(getCacheKey(source), classification);
			} else {
				CACHE.touchAsMap(getCacheKey(source));
			}
		}
	}

	private void prepare(String source) {
		if (classificationMaps.containsKey(source)) {
			return;
		}

		if (repo.exists(source)) {
			Map<String, Map<String, String>> classificationMap = CACHE.getAsMap(getCacheKey(source));
			if (classificationMap != null) {
				classificationMaps.put(source, classificationMap);
			}
		}
	}

	/**
	 * Releases classification helper, persist all modified sources
	 */
	public void release() {
		// After release repo is null, so the instance must not be used again.
		for (String source : modifiedSources) {
			persistModifiedClassification(source);
		}

		modifiedSources.clear();
		classificationMaps.clear();
		repo = null;
	}

	/**
	 * Unlike addFoundIn, there is no repository existence check. A list that becomes blank removes
	 * the key instead of storing "".
	 */
	public void removeFoundIn(String source, Toc toc) {
		// remove the source from the TOC's foundin classification
		Map<String, String> classification = getClassification(toc);
		if (classification != null) {
			String newValue = source;
			if (classification.containsKey(ATTRIBUTE_FOUND_IN)) {
				String oldValue = classification.get(ATTRIBUTE_FOUND_IN);
				// remove value from list
				newValue = removeToken(oldValue, source);
				if (!oldValue.equals(newValue)) {
					markModifiedSource(toc);
					if (Strings.isBlank(newValue)) {
						classification.remove(ATTRIBUTE_FOUND_IN);
					} else {
						classification.put(ATTRIBUTE_FOUND_IN, newValue);
					}
				}
			}
		}
	}

	public void removeProduct(String source, Toc toc) {
		// remove the source from the TOC's product classification
		Map<String, String> classification = getClassification(toc);
		if (classification != null) {
			String newValue = source;
			if (classification.containsKey(ATTRIBUTE_PRODUCT)) {
				String oldValue = classification.get(ATTRIBUTE_PRODUCT);
				// remove value from list
				newValue = removeToken(oldValue, source);
				if (!oldValue.equals(newValue)) {
					markModifiedSource(toc);
					if (Strings.isBlank(newValue)) {
						classification.remove(ATTRIBUTE_PRODUCT);
					} else {
						classification.put(ATTRIBUTE_PRODUCT, newValue);
					}
				}
			}
		}
	}

	/**
	 * Removes every case-insensitive match and keeps the order: ("a.kc B.kc a.kc", "A.KC") gives
	 * "B.kc". Removing the only token gives "".
	 */
	private String removeToken(String existingToken, String removingToken) {
		List<String> ans = new ArrayList<String>();
		String[] tokens = existingToken.split(CHAR_DELIMITER);
		for (String token : tokens) {
			if (!token.equalsIgnoreCase(removingToken)) {
				ans.add(token);
			}
		}
		StringBuilder buffer = new StringBuilder();

		for (Iterator<String> iter = ans.iterator(); iter.hasNext();) {
			String token = iter.next();
			buffer.append(token);
			if (iter.hasNext()) {
				buffer.append(CHAR_DELIMITER);
			}
		}

		return buffer.toString();
	}
}
