package com.ibm.kc.lucene;

import com.ibm.common.base.Pair;
import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoSuchDirectoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index pool is a subscription center.
 * 
 * User subscribes the index and obtains the built index searcher if indexed. It
 * monitors the sources and indexed status to honor the subscription. User also
 * can adjust the subscription to adjust the scope of index searcher. Once the
 * index searcher (MultiReader) is out dated, it will force a new searcher is
 * assembled if new sources/indexed are included.
 */
class IndexPool {

	private static final Logger LOG = LoggerFactory.getLogger(IndexPool.class);

	private final Map<String, IndexReader> readers;

	private final Map<Locale, IndexReader> cache;

	/**
	 * Source -> locales enabled for it; obtain only loads indexes for these.
	 */
	private final Map<String, Set<Locale>> sources;

	public IndexPool() {
		readers = new HashMap<String, IndexReader>();
		cache = new HashMap<Locale, IndexReader>();
		sources = new HashMap<String, Set<Locale>>();
	}

	/**
	 * The caller owns one reference on the returned reader and must decRef it. Locales are tried
	 * along the fallback chain until one has an index. If none has one, an empty, uncached
	 * MultiReader is returned.
	 */
	public IndexReader obtain(Locale locale) {

		if (locale == null) {
			locale = Locales.NO_LOCALE;
		}

		// Prepare a full list of sources in this search
		Collection<Pair<String, Set<Locale>>> ents = new ArrayList<Pair<String, Set<Locale>>>();
		// Snapshot so the sources lock is not held while indexes are loaded.
		synchronized (sources) {
			for (Map.Entry<String, Set<Locale>> ent : sources.entrySet()) {
				ents.add(Pair.create(ent.getKey(), ent.getValue()));
			}
		}

		IndexReader ans;

		// Check if already built.
		for (Locale lang = locale; true; lang = Locales.fallback(lang)) {
			synchronized (cache) {
				ans = cache.get(lang);
				// tryIncRef fails only once the reader is closed; the dead entry is dropped and
				// rebuilt.
				if (ans != null && !ans.tryIncRef()) {
					LOG.debug("MultiReader already closed: {}", lang);
					cache.remove(lang);
					ans = null;
				}
				if (ans != null) {
					// Found available reader
					break;
				}

				// Assemble the index readers
				LOG.info("Loading MultiReader for locale: {}", lang);
				Collection<IndexReader> rs = new ArrayList<IndexReader>();
				int count = 0;
				for (Pair<String, Set<Locale>> ent : ents) {
					String source = ent.getFirst();
					if (!ent.getSecond().contains(lang)) {
						continue;
					}
					LOG.info("Loaded {}/{} indexes into pool.", ++count,
							sources.size());
					IndexReader r = loadOrReuseIndex(source, lang);
					if (r != null) {
	 					rs.add(r);
					}
				}

				// Assemble to multi-reader
				IndexReader[] readers = rs.toArray(new IndexReader[rs.size()]);
				// With closeSubReaders false, the MultiReader takes its own reference on each
				// sub-reader. The ones from loadOrReuseIndex are released below.
				ans = new MultiReader(readers, false);

				if (!rs.isEmpty()) {
					// Starts at 1; the extra reference is the caller's, and the original stays
					// with the cache.
					ans.incRef();

					for (IndexReader r : rs) {
						try {
							r.decRef();
						} catch (IOException e) {
							LOG.error("found error.", e);
						}
					}

					LOG.info("Loaded index for: {}", lang);
					cache.put(lang, ans);
					break;
				}
				
				// NO_LOCALE ends the fallback chain.
				if (lang == null || lang == Locales.NO_LOCALE) {
					break;
				}
				
				LOG.debug("No index is found for locale: {}; fallback...", lang);
			}
		}

		return ans;
	}

	/**
	 * The cache takes over one reference held by the caller. Any reader cached for the locale is
	 * replaced without being released here.
	 */
	public void update(Locale locale, IndexReader reader) {
		synchronized (cache) {
			cache.put(locale, reader);
		}
	}

	/**
	 * For a given lucene source product/plugin and locale, load or reuse the
	 * index reader.
	 * 
	 * <p>
	 * All invalid index reader will be thrown, discarded and returned as NULL.
	 * <p>
	 * 
	 * A valid index will be referenced to 1 before return. <b>Notice:</b>
	 * referee must release the reference after use.
	 * <p>
	 * 
	 * @param source
	 * @param lang
	 * 
	 * @return the index reader, or null if no valid index is available
	 */
	private IndexReader loadOrReuseIndex(String source,
			Locale lang) {
		// Returned readers carry one reference for the caller on top of the map's own.
		LOG.debug("Loading or resuing index {}/{}...", source, lang);

		String key = toKey(source, lang);

		IndexReader r;
		synchronized (readers) {
			r = readers.get(key);
			if (r != null && !r.tryIncRef()) {
				LOG.debug("IndexReader already closed: {}", key);
				readers.remove(key);
				r = null;
			} else if (r != null) {
				try {
					LOG.debug("Validating IndexReader: {}", key);
					// openIfChanged returns null when nothing changed.
					IndexReader newReader = IndexReader.openIfChanged(r);
					if (newReader != null) {
						LOG.debug("Replace IndexReader with new one: {}", key);
						readers.put(key, newReader);
						try {
							// Drops both the map's reference and the one just taken. The new
							// reader's initial reference becomes the map's, and incRef adds the
							// caller's.
							r.decRef();
							r.decRef();
						} catch (IOException e) {
							LOG.error("found error.", e);
						} catch (IllegalStateException e) {
							LOG.error("found error.", e);
						}
						r = newReader;
						r.incRef();
					}
				} catch (CorruptIndexException e) {
					LOG.error("Index is corrupted: {}; drop it.", key);
					releaseReader(source, lang); // the reference the map kept
					IOUtils.closeQuietly(r); // the reference taken above
					r = null;
				} catch (IOException e) {
					LOG.error("Unable to refresh index: {}; drop it.", key);
					releaseReader(source, lang); // the reference the map kept
					IOUtils.closeQuietly(r); // the reference taken above
					r = null;
				}
			}

			// Missing directories or indexes return null without caching, so the next call
			// retries.
			if (r == null) {
				try {
					Directory d = LuceneKit.getDirectory(source, lang);
					if (IndexReader.indexExists(d)) {
						r = IndexReader.open(d);
						r.incRef();
						LOG.debug("Catalog index {}.", key);
						readers.put(key, r);
					}
				} catch (NoSuchDirectoryException e) {
					LOG.info("Invalid index entry: {}", key);
					// The index is not yet ready
				} catch (IndexNotFoundException e) {
					LOG.info("Invalid index: {}", key);
					// Invalid index
				} catch (IOException e) {
					LOG.error("found error.", e);
				}
			}
		}

		return r;
	}

	/**
	 * NO_LOCALE maps to the bare source; ("doc", fr) -> "doc/nl/fr".
	 */
	private String toKey(String source, Locale lang) {
		return lang == null || lang == Locales.NO_LOCALE ? source : source
				+ "/nl/" + lang;
	}

	public void enable(String source, Locale locale) {
		if (locale == null) {
			locale = Locales.NO_LOCALE;
		}
		synchronized (sources) {
			Set<Locale> locales = sources.get(source);
			if (locales == null) {
				locales = new HashSet<Locale>();
				sources.put(source, locales);
			}
			boolean isChanged = false;
			// A newly enabled locale drops its stale reader and the cached MultiReader so obtain
			// rebuilds them.
			if (locales.add(locale)) {
				LOG.info("Include new index {}/{}", source, locale);
				releaseReader(source, locale);
				releaseCache(locale);
			} else if (IndexConfig.indexCycle() == 0
					|| (isChanged = isChanged(source, locale))) {
				if (isChanged) {
					LOG.info("Include changed index {}/{}", source, locale);
				}
				releaseCache(locale);
			}
		}
	}

	/**
	 * A missing reader or an I/O error counts as changed.
	 */
	private boolean isChanged(String source, Locale locale) {
		String key = toKey(source, locale);
		synchronized (readers) {
			IndexReader r = readers.get(key);
			if (r != null) {
				try {
					return !r.isCurrent();
				} catch (IOException e) {
					e.printStackTrace();
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Drops only the cache's reference; callers still holding the MultiReader keep it open.
	 */
	private void releaseCache(Locale locale) {
		synchronized (cache) {
			IndexReader r = cache.remove(locale);
			if (r != null) {
				try {
					r.decRef();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void disable(String source) {
		synchronized (sources) {
			Set<Locale> locales = sources.remove(source);
			if (locales != null) {
				for (Locale loc : locales) {
					releaseReader(source, loc);
					releaseCache(loc);
				}
			}
		}
	}

	public void disable(String source, Locale locale) {
		if (locale == null) {
			locale = Locales.NO_LOCALE;
		}
		synchronized (sources) {
			Set<Locale> locales = sources.get(source);
			if (locales != null && locales.remove(locale)) {
				// The source entry goes away with its last locale.
				if (locales.isEmpty()) {
					sources.remove(source);
				}
				releaseReader(source, locale);
				releaseCache(locale);
			}
		}
	}

	private void releaseReader(String source, Locale locale) {
		String key = toKey(source, locale);
		synchronized (readers) {
			IndexReader r = readers.remove(key);
			if (r != null) {
				try {
					r.decRef();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
