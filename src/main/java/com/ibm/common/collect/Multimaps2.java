package com.ibm.common.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multimap is a map of keys to the collection of their values, in the order they were put.
 */
public final class Multimaps2 {

	public static <K, V> Map<K, Collection<V>> create() {
		return new LinkedHashMap<K, Collection<V>>();
	}

	/**
	 * Adds a value under a key; a null value is not added.
	 */
	public static <K, V> void put(Map<K, Collection<V>> map, K key, V value) {
		if (value == null) {
			return;
		}
		Collection<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	private Multimaps2() {
	}
}
