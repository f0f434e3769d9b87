package com.ibm.kc.content;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Provenant plugins content store.
 * 
 */
public interface PluginsHandler {
	/**
	 * Persist loaded plugins and locales in an implementation specific way for later load.
	 * 
	 * @param repo
	 *            Repository
	 * @param sourceName
	 *            book path
	 * @param plugins
	 *            to persist
	 * @param locales
	 *            to persist
	 */
	public void persist(Repository repo, String sourceName, Map<String, Plugin> plugins,
			Collection<Locale> locales);

	/**
	 * This method is to load well formed plugins by customized manner, if null is returned, then the default runtime
	 * loading will occur.
	 * 
	 * @param repo
	 *            Repository.
	 * @param sourceName
	 *            book path
	 * @param locales
	 *            to be loaded
	 */
	public Map<String, Plugin> load(Repository repo, String sourceName, Collection<Locale> locales);
}
