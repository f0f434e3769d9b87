/*
 * Pools Lucene readers so that each locale is served by one merged reader built from every source
 * index enabled for that locale, with reference counts deciding when readers close. enable and
 * disable record in sources which locales each source supports, and drop the per-source and merged
 * readers they affect. obtain rebuilds a merged reader lazily on the next request and walks a
 * locale fallback chain when nothing matches. loadOrReuseIndex opens, reuses or refreshes the
 * per-source readers kept in readers. Locks are taken in the order sources, cache, readers, and
 * obtain reads a snapshot of sources so it never takes that lock while holding cache.
 */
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

class IndexPool {
  private static final Logger LOG = LoggerFactory.getLogger(IndexPool.class);
  /**
   * to ensure only one index is opened per index/locale.
   */
  private final Map<String, IndexReader> readers;
  /**
   * to ensure only one reader-wrapper is created per locale.
   */
  private final Map<Locale, IndexReader> cache;

  /**
   * available indexes.
   */
  private final Map<String, Set<Locale>> sources;

  public IndexPool() {
    this.readers = new HashMap<String, IndexReader>();
    this.cache = new HashMap<Locale, IndexReader>();
    this.sources = new HashMap<String, Set<Locale>>();
  }

  /**
   * Returns a merged reader carrying one reference for the caller, who must decRef it when done;
   * the cache keeps its own reference. If no locale on the fallback chain has a loadable index,
   * the chain ends at null or NO_LOCALE and an empty, uncached MultiReader is returned.
   */
  public IndexReader obtain(Locale locale) {
    if (locale == null) {
      locale = Locales.NO_LOCALE;
    }
    // The entries are copied under the sources lock so the scan below runs without it; the locale
    // sets themselves are shared, not copied.
    Collection<Pair<String, Set<Locale>>> ents = new ArrayList<Pair<String, Set<Locale>>>();
    synchronized (sources) {
      for (Map.Entry<String, Set<Locale>> ent : sources.entrySet()) {
        ents.add(Pair.create(ent.getKey(), ent.getValue()));
      }
    }

    for (Locale lang = locale;;) {
      IndexReader ans;
      synchronized (cache) {
        ans = cache.get(lang);
        // A cached reader whose count already reached zero was closed elsewhere, so it is evicted
        // and rebuilt; a successful tryIncRef is the caller's reference.
        if (ans != null && !ans.tryIncRef()) {
          LOG.debug("MultiReader already closed: {}", lang);
          cache.remove(lang);
          ans = null;
        }
        if (ans != null) {
          return ans;
        }
        LOG.info("Loading MultiReader for locale: {}", lang);
        Collection<IndexReader> rs = new ArrayList<IndexReader>();
        int count = 0;
        for (Pair<String, Set<Locale>> ent : ents) {
          String source = ent.getFirst();
          // Membership is exact, so a source counts only if it was enabled for this very Locale.
          if (!ent.getSecond().contains(lang)) {
            continue;
          }
          LOG.info("Loaded {}/{} indexes into pool.", ++count, sources.size());
          IndexReader r = loadOrReuseIndex(source, lang);
          if (r != null) {
            rs.add(r);
          }
        }
        IndexReader[] readers = rs.toArray(new IndexReader[rs.size()]);
        ans = new MultiReader(readers, false);
        if (!rs.isEmpty()) {
          // A new reader starts with one reference, which the cache keeps; this extra one is
          // handed to the caller.
          ans.incRef(); // get it ready for the next user.
          for (IndexReader r : rs) {
            try {
              // drop the references taken by loadOrReuseIndex.
              r.decRef();
            } catch (IOException e) {
              LOG.error("found error.", e);
            }
          }

          LOG.info("Loaded index for: {}", lang);
          cache.put(lang, ans);
          return ans;
        }
      }

      // Only a reader with at least one index is cached; otherwise the next fallback locale is
      // tried.
      if (lang == null || lang == Locales.NO_LOCALE) {
        return ans;
      }
      LOG.debug("No index is found for locale: {}; fallback...", lang);
      lang = Locales.fallback(lang);
    }

  }

  /**
   * The reader passed in becomes the cache's reference, later dropped by releaseCache or evicted
   * by obtain once closed.
   */
  public void update(Locale locale, IndexReader reader) {
    synchronized (cache) {
      cache.put(locale, reader);
    }
  }

  /**
   * Returns the reader for one source and locale with an extra reference for the caller, or null
   * when no index exists or it cannot be opened; the readers map holds its own reference besides.
   * A closed pooled reader is evicted and reopened, a live one is refreshed with openIfChanged,
   * and a missing one is opened from the source's directory.
   */
  private IndexReader loadOrReuseIndex(String source, Locale lang) {
    LOG.debug("Loading or resuing index {}/{}...", source, lang);
    String key = toKey(source, lang);
    IndexReader r = null;

    synchronized (readers) {
      r = readers.get(key);
      if (r != null && !r.tryIncRef()) {
        LOG.debug("IndexReader already closed: {}", key);
        readers.remove(key);
        r = null;
      } else if (r != null) {
        try {
          LOG.debug("Validating IndexReader: {}", key);
          IndexReader newReader = IndexReader.openIfChanged(r);
          if (newReader != null) {
            LOG.debug("Replace IndexReader with new one: {}", key);
            readers.put(key, newReader);
            try {
              // last user of the old one.
              r.decRef();
              // second time, to close/release the old reader
              r.decRef();
            } catch (IOException e) {
              LOG.error("found error.", e);
            } catch (IllegalStateException e) {
              // already disposed.
              LOG.error("found error.", e);
            }
            r = newReader;
            // The new reader's initial reference belongs to the map; this one goes to the caller.
            r.incRef(); // registered as new one.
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
      // Also reached after an eviction or a failed refresh, so those cases retry once by opening
      // from disk.
      if (r == null) {
        try {
          Directory d = LuceneKit.getDirectory(source, lang);
          if (IndexReader.indexExists(d)) {
            r = IndexReader.open(d, IndexConfig.isReadOnly());
            r.incRef();// keep one reference in the cache
            LOG.debug("Catalog index {}.", key);
            readers.put(key, r);
          }
        } catch (NoSuchDirectoryException e) {
          LOG.info("Invalid index entry: {}", key);
        } catch (IndexNotFoundException e) {
          LOG.info("Invalid index: {}", key);
        } catch (IOException e) {
          LOG.error("found error.", e);
        }
      }
    }
    return r;
  }

  /**
   * Source "abc" with Locale "fr" gives "abc/nl/fr"; null or NO_LOCALE gives just "abc", so those
   * two share one entry.
   */
  private String toKey(String source, Locale lang) {
    return lang != null && lang != Locales.NO_LOCALE //
        ? source + "/nl/" + lang //
        : source;
  }

  /**
   * Null means NO_LOCALE. Adding a new locale drops any pooled reader and the locale's merged
   * reader so the next obtain includes the index.
   */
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
      if (locales.add(locale)) {
        LOG.info("Include new index {}/{}", source, locale);

        releaseReader(source, locale);
        releaseCache(locale);
      } else if (IndexConfig.indexCycle() == 0//
          || (isChanged = isChanged(source, locale))) {
        // An already included index only invalidates the cached reader when
        // no index cycle is configured or when the index has changed.
        if (isChanged) {
          // isChanged is only evaluated when indexCycle is non-zero, so with a zero cycle the
          // cache is dropped without this log.
          LOG.info("Include changed index {}/{}", source, locale);
        }

        releaseCache(locale);
      }
    }
  }

  /**
   * Reports a change when no reader is pooled for the key, when the pooled reader is no longer
   * current, or when the check fails.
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
          return true;// fallback
        }
      } else {
        return true;
      }
    }
  }

  /**
   * Drops only the cache's reference; callers still holding the merged reader keep it open until
   * they decRef.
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

  /**
   * Releases the source's readers for each locale it was enabled for; those locales' merged
   * readers are rebuilt from the remaining sources on the next obtain.
   */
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
        // Empty sets are removed so the source leaves obtain's snapshot.
        if (locales.isEmpty()) {
          sources.remove(source);
        }

        releaseReader(source, locale);
        releaseCache(locale);
      }
    }
  }

  /**
   * Drops only the map's reference; merged readers or callers still holding it keep it open.
   */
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
