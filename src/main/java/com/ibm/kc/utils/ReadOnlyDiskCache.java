package com.ibm.kc.utils;

import com.ibm.common.core.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Class that extends DiskCache so that only reads are done in persistent cache.
 * 
 * @see com.ibm.kc.utils.DiskCache
 * 
 */
public class ReadOnlyDiskCache<T> extends DiskCache<T>{

	
	/**
	 * Reads go through DiskCache as usual. Only the list put stores anything, and only in memory;
	 * the Collection, Properties and Map puts discard their input.
	 */
	public ReadOnlyDiskCache(final Provider<List<T>> impl) {
		super(impl);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(final String key, final List<T> values, final Class<T> clazz) {
		
		// only the transient cache is updated, the persistent one is skipped
		String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
		// Keys are stored with SLASH rewritten to SEPARATOR, as the caller would see them. Nothing
		// reaches disk, so these entries are lost when the transient cache drops them.
		addToTransientCache(alteredKey, values);
	}

	/**
	 * This method doesn't perform any put operation.
	 * @param key
	 * @param collection
	 *           a collection of values
	 */
	@Override
	public void put(final String key, final Collection<?> collection) {
		
	}

	/**
	 * This method doesn't perform any put operation.
	 * @param key
	 * @param prop
	 *           a {@link Properties} object
	 */
	@Override
	public void put(final String key, final Properties prop) {
		
	}

	/**
	 * This method doesn't perform any put operation.
	 * @param <K> key type of the map
	 * @param <V> value type of the map
	 * @param key
	 * @param map
	 *           a map to cache
	 */
	@Override
	public <K,V> void put(final String key, final Map<K,V> map) {
		
	}

}
