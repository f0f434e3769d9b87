/*
 * Stores a large string-to-string map for a named zone as sorted chunk files written as DiskCache
 * mapping files. An index file maps the last key of each chunk to that chunk's name, so a lookup
 * loads only one chunk. persist writes the chunks and then the index, and get binary-searches the
 * index before reading the chosen chunk. Loaded index and chunk maps share one static
 * access-ordered map, whose estimated size in bytes is kept in MEM_SIZE and bounded by MEM_CAP.
 * Mapping files with a modification time below FEATURE_SINCE are ignored.
 */
package com.ibm.kc.utils;

import com.ibm.common.Predef;
import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Predicate;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskHash {
	
	private static final Logger LOG = LoggerFactory.getLogger(DiskHash.class);
	/**
	 * get treats mapping files modified before this time as absent.
	 */
	private static final long FEATURE_SINCE = 1365237184504L;
	private static final DiskCache<Object> DCACHE = new DiskCache<Object>();
	/**
	 * Keyed by zone for indexes and by zone plus ".idx" and a number for chunks. Every access is
	 * synchronized on it, because gets on an access-ordered map reorder it.
	 */
	private static final Map<String, DynaMap> CACHE;
	/**
	 * Running estimate in bytes of the DynaMaps loaded into CACHE. It is added to on load and
	 * reduced on eviction.
	 */
	private static final AtomicInteger MEM_SIZE = new AtomicInteger();
	private static int MEM_CAP = KCConfig.getAsInt(KCProperties.DISK_HASH_INDEX_CAP);
	/**
	 * Byte budget per chunk, compared against the summed string estimates in persist.
	 */
	private static int CHUNK_SIZE;

	static {
		LOG.info("Disk hash index cap: {}", MEM_CAP);
		CHUNK_SIZE = KCConfig.getAsInt(KCProperties.DISK_HASH_CHUNK_SIZE);
		LOG.info("Disk hash chunk size: {}", CHUNK_SIZE);
		CACHE = new LinkedHashMap<String, DynaMap>(16, 0.75f, true) {

			private static final long serialVersionUID = -6101858099418864662L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, DynaMap> eldest) {
				// Evicts at most one least recently used entry per put, so the estimate can stay
				// above MEM_CAP until later puts.
				if (MEM_SIZE.get() > MEM_CAP) {
					MEM_SIZE.addAndGet(-eldest.getValue().sizeOfMemory);
					return true;
				}
				return false;
			}
		};

	}
	
	/**
	 * A loaded mapping with its keys sorted for Arrays.binarySearch, plus a rough memory estimate.
	 */
	static class DynaMap {
		final String[] sortedKeys;
		final Map<String, String> map;
		final int sizeOfMemory;

		DynaMap(Map<String, String> map) {
			List<String> keys = new ArrayList<String>(map.keySet());
			Collections.sort(keys);
			sortedKeys = keys.toArray(new String[keys.size()]);
			this.map = map;

			int nChars = 0;
			for (Map.Entry<String, String> ent : map.entrySet()) {
				nChars += ent.getKey().length();
				nChars += ent.getValue().length();
			}
			// For example, one entry "ab" -> "cde" has 5 chars: sizeOfString(5)=8*(55/8)=48 and
			// sizeOfMap(1)=1*24=24, giving 72 bytes.
			sizeOfMemory = sizeOfString(nChars) + sizeOfMap(map.size());
		}
	}

	// java min is 8 bytes
	private static int sizeOfString(int nChars) {
		// Estimates 2 bytes per char plus fixed overhead, rounded down to a multiple of 8. For
		// example, 10 chars give 8*(65/8)=64.
		return 8 * ((nChars * 2 + 45) / 8);
	}

	private static int sizeOfMap(int nEntries) {
		// Adds a third extra entries for table slack, at 24 bytes each. For example, 6 entries
		// give (6+2)*24=192.
		return (nEntries + (nEntries / 3)) * 3 * 8;
	}
	
	public void persist(String zone, Map<String, String> pairs) {
		long start = System.currentTimeMillis();
		// Null keys are dropped, and sorting makes each chunk a contiguous key range.
		List<String> keys = Predef.toList(Collections3.select(pairs.keySet(),
				new Predicate<String>() {
					@Override
					public boolean fit(String obj) {
						return obj != null;
					}
				}));
		Collections.sort(keys);

		Map<String, String> index = new HashMap<String, String>();
		int total = 0, count = 0;
		Map<String, String> submap = new HashMap<String, String>();
		String key, value, filename;
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();
			value = pairs.get(key);
			submap.put(key, value);
			total += sizeOfString(key.length()) + sizeOfString(value.length());
			// The key that pushes a chunk over CHUNK_SIZE is its last and largest key, and it
			// becomes the index entry. DCACHE.put merges into an existing file of the same name,
			// and submap is cleared only after that put has serialized it.
			if (total > CHUNK_SIZE) {
				filename = zone + ".idx" + count++;
				index.put(key, filename);
				DCACHE.put(filename, submap);
				LOG.debug("Persist {} entries -> {}"+DiskCache.MAP_POSTFIX, submap.size(), filename);
				submap.clear();
				total = 0;
			}
		}

		if (!submap.isEmpty()) {
			filename = zone + ".idx" + count;
			// For example, keys a..f split into idx0 ending at "c" and idx1 ending at "f" give the
			// index {c -> idx0, f -> idx1}.
			index.put(keys.get(keys.size() - 1), filename);
			DCACHE.put(filename, submap);
			LOG.debug("Persist {} entries -> {}"+DiskCache.MAP_POSTFIX, submap.size(), filename);
		}

		if (!index.isEmpty()) {
			DCACHE.put(zone, index);
			LOG.debug("Persist {} index entries -> {}"+DiskCache.MAP_POSTFIX, index.size(), zone);
		}

		long end = System.currentTimeMillis();
		LOG.info("Took {} milli-seconds to persist {} entries.", (end - start),
				pairs.size());
	}

	public String get(String zone, String key) {
		long start = System.currentTimeMillis();
		DynaMap indexMap;
		synchronized (CACHE) {
			indexMap = CACHE.get(zone);
			if (indexMap == null && DiskCache.getCacheTimestamp(zone+ DiskCache.MAP_POSTFIX) >= FEATURE_SINCE) {
				indexMap = new DynaMap(DCACHE.getAsMap(zone));
				MEM_SIZE.addAndGet(indexMap.sizeOfMemory);
				CACHE.put(zone, indexMap);
			}
		}

		String ans = null;
		if (indexMap != null) {
			// The index keys are the chunks' last keys in order, so the insertion point equals the
			// chunk number. With index [c, f], "d" gives -2, so pos 1 and chunk idx1; "c" gives 0.
			// "g" gives 2, a chunk never written, whose timestamp of -1 fails the check, so the
			// answer is null.
			int pos = Arrays.binarySearch(indexMap.sortedKeys, key);
			if (pos < 0) {
				pos = -(pos + 1);
			}
			// The chunk name is rebuilt from the position rather than read from the index value,
			// matching the names persist assigns in key order.
			String subMapKey = zone + ".idx" + pos;
			DynaMap subMap;
			
			synchronized (CACHE) {
				subMap = CACHE.get(subMapKey);
				if (subMap == null && DiskCache.getCacheTimestamp(subMapKey + DiskCache.MAP_POSTFIX) >= FEATURE_SINCE) {
					subMap = new DynaMap(DCACHE.getAsMap(subMapKey));
					MEM_SIZE.addAndGet(subMap.sizeOfMemory);
					CACHE.put(subMapKey, subMap);
				}
			}

			if (subMap != null) {
				ans = subMap.map.get(key);
			}
		}
		long end = System.currentTimeMillis();
		if ((end - start) > 1000)
			LOG.debug("Took {} milli-seconds to query {}.", (end - start), key);
		return ans;
	}

	/**
	 * Drops the zone's index and chunk maps from memory only; the files on disk remain.
	 */
	public void releaseZone(String zone) {
		synchronized (CACHE) {
			CACHE.remove(zone);
			for (Iterator<String> iter = CACHE.keySet().iterator(); iter
					.hasNext();) {
				String key = iter.next();
				if (key.startsWith(zone + ".idx")) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * True when the zone's index file was modified at or after lastModified. A missing file gives
	 * -1, so the result is false for any non-negative time.
	 */
	public boolean isNotModifiedSince(String zone, long lastModified) {
		return (DiskCache.getCacheTimestamp(zone + DiskCache.MAP_POSTFIX) >= lastModified);
	}
	
	public boolean existsZone(String zone){
		return DCACHE.mappingExist(zone);
	}
}
