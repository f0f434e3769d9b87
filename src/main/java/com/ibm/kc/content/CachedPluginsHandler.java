/*
 * Persists and restores a source's plugin map and locale set through the disk cache, using two
 * keys: "sourceName/locale" and "sourceName/plugin". load checks each key's timestamp on its own,
 * reading them with ".collection" and ".mapping" suffixes, and uses an entry only if it is
 * strictly newer than repo.lastModified(sourceName). Locales can therefore be added to the
 * caller's collection even when load returns null. A null return makes the caller rescan and call
 * persist.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.DiskCache;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedPluginsHandler implements PluginsHandler {

	public static final String LOCALE = "locale";
	public static final String PLUGIN = "plugin";

	private static final Logger LOG = LoggerFactory.getLogger(CachedPluginsHandler.class);

	private static final DiskCache<Object> CACHE = new DiskCache<Object>();

	public CachedPluginsHandler() {
	}

	public void persist(Repository repo, String sourceName, Map<String, Plugin> plugins, Collection<Locale> locales) {
		// for locales
		CACHE.put(sourceName + "/" + LOCALE, locales);
		// for plugins
		CACHE.put(sourceName + "/" + PLUGIN, plugins);
	}

	public Map<String, Plugin> load(Repository repo, String sourceName, Collection<Locale> locales) {

		// load locales
		String localesKey = sourceName + "/" + LOCALE;
		long lastCacheTime = DiskCache.getCacheTimestamp(localesKey + ".collection");

		// The comparison is strict: with lastModified 1000 and a cache time of 1000, the cache
		// counts as stale.
		if (repo.lastModified(sourceName) < lastCacheTime) {
			LOG.info("Load locales of {} from disk cache.", sourceName);
			locales.addAll(CACHE.getAsCollection(localesKey));
		}

		// load plugins
		String pluginsKey = sourceName + "/" + PLUGIN;
		lastCacheTime = DiskCache.getCacheTimestamp(pluginsKey + ".mapping");

		if (repo.lastModified(sourceName) < lastCacheTime) {
			LOG.info("Load plugins of {} from disk cache.", sourceName);
			return CACHE.getAsMap(pluginsKey);
		} else {
			// A negative timestamp is read as no cache file; any other stale value is treated as
			// expired.
			if (lastCacheTime < 0) {
				LOG.info("Fail to load plugins of {} from disk cache. Cause: cache file not exist.", sourceName);
			} else {
				LOG.info("Skip loading plugins of {} from disk cache. Cause: cache file expired.", sourceName);
			}
			return null;
		}
	}
}
