/*
 * Splits a zone's key/value map into size-bounded chunks stored through DiskCache. It also writes
 * an index for the zone that maps each chunk's last key to that chunk. persist writes the index
 * under the zone name and the chunks as zone.idx0, zone.idx1 and so on. get binary-searches the
 * sorted index keys, then loads only that one chunk. Loaded maps live in the static LRU_CACHE and
 * CACHE_KEYS groups their names by source key; both are shared by every instance and cleared by
 * reset.
 */
package com.ibm.kc.utils;

import com.ibm.common.Predef;
import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Predicate;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.config.KCPropertiesChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores key value pairs on disk in sorted chunks with an index per zone, and
 * keeps the loaded index and chunks in an in-memory cache.
 */

public class DiskHash {

  private static final Logger LOG = LoggerFactory.getLogger(DiskHash.class);

  /**
   * get only loads a mapping whose DiskCache timestamp is at least this value; older mappings are
   * treated as absent.
   */
  private static final long FEATURE_SINCE = 1365237184504L;

  private static final DiskCache<Object> DCACHE = new DiskCache<Object>();

  /**
   * Estimated byte budget per chunk; persist closes a chunk as soon as the running estimate
   * exceeds it.
   */
  private static final int CHUNK_SIZE = KCConfig.getAsInt(KCProperties.DISK_HASH_CHUNK_SIZE);

  // key: source key, values: <key>
  private static final Map<String, Set<String>> CACHE_KEYS = new ConcurrentHashMap<String, Set<String>>();

  /**
   * Group 1 takes the leading word run plus following digits and dots: "manual.idx3" yields
   * "manual.", trimmed by getSourceKey to "manual", the same source key as the index "manual".
   */
  private static final String PATTERN_SOURCE_KEY = "([\\w_-]+[\\d\\.]*).*";

  /**
   * Snapshot of a loaded mapping: the map, its keys sorted for binary search, and an estimated
   * memory footprint.
   */
  static class DynaMap {
    final String[] sortedKeys;
    final Map<String, String> map;
    final int sizeOfMemory;

    DynaMap(Map<String, String> map) {
      List<String> keys = new ArrayList<String>(map.keySet());
      Collections.sort(keys);
      this.sortedKeys = keys.toArray(new String[keys.size()]);
      this.map = map;

      int nChars = 0;
      for (Map.Entry<String, String> ent : map.entrySet()) {
        nChars += ent.getKey().length();
        nChars += ent.getValue().length();
      }

      this.sizeOfMemory = sizeOfString(nChars) + sizeOfMap(map.size());
    }
  }

  /**
   * Estimates two bytes per char plus 45 bytes overhead, truncated to a multiple of 8: 10 chars
   * gives (20 + 45) / 8 = 8, so 64.
   */
  private static int sizeOfString(int nChars) {
    return 8 * ((((nChars * 2) + 45) / 8));
  }

  /**
   * Estimates entries plus a third, times three 8-byte words: 30 entries gives 40 * 24 = 960.
   */
  private static int sizeOfMap(int nEntries) {
    return (nEntries + nEntries / 3) * 3 * 8;
  }

  /**
   * There is no per-entry eviction; addCacheKey clears the whole cache once it reaches
   * LRU_CACHE_MAX_SIZE.
   */
  private static Map<String, DynaMap> LRU_CACHE = null;
  private static int LRU_CACHE_MAX_SIZE = KCConfig.getAsInt(KCProperties.DISK_HASH_MAX_SIZE);
  static {
    LRU_CACHE = new ConcurrentHashMap<String, DynaMap>();

    // A change to the max-size property rereads the limit and clears both caches.
    KCConfig.addKCPropertiesChangeListener(new KCPropertiesChangeListener() {
      @Override
      public void propertyChanged(String property) {
        if (KCProperties.DISK_HASH_MAX_SIZE.NAME.equals(property)) {
          LRU_CACHE_MAX_SIZE = KCConfig.getAsInt(KCProperties.DISK_HASH_MAX_SIZE);
          LOG.info("Property {} changed to {}, reloading DiskHash", KCProperties.DISK_HASH_MAX_SIZE.NAME, LRU_CACHE_MAX_SIZE);

          reset();
        }
      }

      @Override
      public String[] getKCProperties() {
        return new String[] { KCProperties.DISK_HASH_MAX_SIZE.NAME };
      }
    });
  }

  /**
   * Persist the data in key value pairs to a local disk.
   * 
   * @param zone
   * @param pairs
   */
  public void persist(String zone, final Map<String, String> pairs) {
    long start = System.currentTimeMillis();

    // Null keys are dropped first, since sorting them by natural order would throw.
    List<String> keys = Predef.toList(Collections3.select(pairs.keySet(), new Predicate<String>() {
      @Override
      public boolean fit(String obj) {
        return obj != null;
      }
    }));

    // Sorting makes each chunk a contiguous key range, which lets get find the chunk by binary
    // search.
    Collections.sort(keys);

    Map<String, String> index = new HashMap<String, String>();
    int total = 0;
    int count = 0;

    Map<String, String> submap = new HashMap<String, String>();
    String filename;
    String value;
    for (String key : keys) {
      value = pairs.get(key);

      submap.put(key, value);

      // The entry is added before the size check, so the key that pushes total over CHUNK_SIZE
      // ends its chunk and becomes its index key.
      total += sizeOfString(key.length()) + sizeOfString(value.length());
      if (total > CHUNK_SIZE) {

        filename = zone + ".idx" + count++;
        index.put(key, filename);

        DCACHE.put(filename, submap);
        LOG.debug("Persist {} entries -> {}.mapping", submap.size(), filename);

        submap.clear();
        total = 0;
      }
    }

    // Leftover entries form the final chunk, indexed by the largest key; if the last key just
    // closed a chunk, nothing more is written.
    if (!submap.isEmpty()) {
      filename = zone + ".idx" + count;
      index.put(keys.get(keys.size() - 1), filename);

      DCACHE.put(filename, submap);
      LOG.debug("Persist {} entries -> {}.mapping", submap.size(), filename);
    }

    if (!index.isEmpty()) {
      DCACHE.put(zone, index);
      LOG.debug("Persist {} index entries -> {}.mapping", index.size(), zone);
    }

    long end = System.currentTimeMillis();
    LOG.info("Took {} milli-seconds to persist {} entries.", end - start, pairs.size());
  }

  /**
   * Getting a value based on key from disk
   * 
   * @param key
   * @return
   */
  public String get(String zone, String key) {

    long start = System.currentTimeMillis();

    // Retrieve the cached data from index
    DynaMap indexMap = LRU_CACHE.get(zone);
    // Loaded on first use; addCacheKey runs before put so a full cache is cleared before this
    // entry goes in.
    if (indexMap == null && DiskCache.getCacheTimestamp(zone + ".mapping") >= FEATURE_SINCE) {
      indexMap = new DynaMap(DCACHE.<String, String> getAsMap(zone));
      addCacheKey(zone);
      LRU_CACHE.put(zone, indexMap);
    }

    String ans = null;
    if (indexMap != null) {

      // Chunk numbers follow boundary order. With boundaries [d, m, z], "m" is found at 1, and "f"
      // returns -2, insertion point 1. Both keys are looked up in zone.idx1.
      int pos = java.util.Arrays.binarySearch(indexMap.sortedKeys, key);
      if (pos < 0) {
        pos = -(pos + 1);
      }

      String subMapKey = zone + ".idx" + pos;

      // only get the small subMap from disk
      DynaMap subMap = LRU_CACHE.get(subMapKey);
      if (subMap == null && DiskCache.getCacheTimestamp(subMapKey + ".mapping") >= FEATURE_SINCE) {
        subMap = new DynaMap(DCACHE.<String, String> getAsMap(subMapKey));
        addCacheKey(subMapKey);
        LRU_CACHE.put(subMapKey, subMap);
      }

      if (subMap != null) {
        ans = subMap.map.get(key);
      }
    }

    long end = System.currentTimeMillis();
    if ((end - start) > 1000) {
      LOG.debug("Took {} milli-seconds to query {}.", end - start, key);
    }

    return ans;
  }

  /**
   * Release the cached entries of a zone from memory
   * 
   * @param zone
   */
  public void releaseZone(String zone) {
    // Drops every cached index and chunk sharing the zone's source key, so the zone name also
    // releases its zone.idxN chunks.
    String sourceKey = getSourceKey(zone);
    if (CACHE_KEYS.containsKey(sourceKey)) {
      int before = CACHE_KEYS.size();

      Set<String> items = CACHE_KEYS.get(sourceKey);
      for (String item : items) {
        if (LRU_CACHE.containsKey(item)) {
          LRU_CACHE.remove(item);
        }
      }
      items.clear();

      // remove cache for sourceKey
      CACHE_KEYS.remove(sourceKey);

      int after = CACHE_KEYS.size();
      int removed = before - after;
      LOG.debug("{} cache entries have been removed for {}", removed, sourceKey);

      if (LRU_CACHE.size() >= LRU_CACHE_MAX_SIZE) {
        LOG.warn("DiskHash is full. Current size: {}", LRU_CACHE.size());
      } else {
        LOG.debug("Current DiskHash size: {}", LRU_CACHE.size());
      }
    }
  }

  public boolean isNotModifiedSince(String zone, long lastModified) {
    return DiskCache.getCacheTimestamp(zone + ".mapping") >= lastModified;
  }

  public boolean existsZone(String zone) {
    return DCACHE.mappingExist(zone);
  }

  private void addCacheKey(String zone) {
    // At or above LRU_CACHE_MAX_SIZE everything, including CACHE_KEYS, is cleared before the new
    // name is registered.
    if (LRU_CACHE.size() >= LRU_CACHE_MAX_SIZE) {
      LOG.warn("DiskHash is full, resetting DiskHash to make space");
      reset();
    }

    LOG.debug("Adding {} to LRU_CACHE", zone);

    String sourceKey = getSourceKey(zone);

    Set<String> items = null;
    if (CACHE_KEYS.containsKey(sourceKey)) {
      items = CACHE_KEYS.get(sourceKey);
    } else {
      items = new HashSet<String>();
      CACHE_KEYS.put(sourceKey, items);
    }
    if (!items.contains(zone)) {
      items.add(zone);
    }

    if (LRU_CACHE.size() >= LRU_CACHE_MAX_SIZE) {
      LOG.warn("DiskHash is full. Current size: {}", LRU_CACHE.size());
    } else {
      LOG.debug("Current DiskHash size: {}", LRU_CACHE.size());
    }
  }

  /**
   * Blank zones and zones the pattern does not match are returned unchanged.
   */
  private String getSourceKey(String zone) {
    if (StringUtils.isNotBlank(zone)) {
      Pattern pattern = Pattern.compile(PATTERN_SOURCE_KEY);
      Matcher matcher = pattern.matcher(zone);

      if (matcher.matches() && matcher.groupCount() == 1) {
        String sourceKey = matcher.group(1);

        if (sourceKey.endsWith(".")) {
          sourceKey = sourceKey.substring(0, sourceKey.length() - 1);
        }

        return sourceKey;
      }
    }

    return zone;
  }

  protected int getSize() {
    return LRU_CACHE.size();
  }

  protected Set<String> keySet() {
    return LRU_CACHE.keySet();
  }

  public static void reset() {
    LOG.info("Resetting DiskHash");

    if (LRU_CACHE != null) {
      LRU_CACHE.clear();
    }

    if (CACHE_KEYS != null) {
      CACHE_KEYS.clear();
    }
  }

}
