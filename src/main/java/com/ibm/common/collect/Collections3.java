package com.ibm.common.collect;

import com.ibm.common.core.Function;
import com.ibm.common.core.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static set-like and transforming operations over plain Java collections, driven by the Function
 * and Predicate callbacks. Most results are new ArrayLists in source order; union returns a
 * HashSet and interleave a HashMap.
 */
public final class Collections3 {

	/**
	 * A null source gives an empty list, and null results from the transformer are dropped through
	 * conj.
	 */
	public static <F, T> Collection<T> collect(Collection<F> fromCollection, Function<F, T> transformer) {
		Collection<T> toCollection = new ArrayList<T>();
		if(fromCollection != null) {
			for(F obj : fromCollection) {
				conj(toCollection, transformer.apply(obj));
			}
		}
		return toCollection;
	}
	
	public static <F, T> Collection<T> map(Collection<F> from, Function<F, T> func) {
		return collect(from, func);
	}

	/**
	 * Keeps matching elements in their original order, duplicates included.
	 */
	public static <T> Collection<T> select(Collection<T> fromCollection, Predicate<T> predicate) {
		Collection<T> toCollection = new ArrayList<T>();
		for(T obj : fromCollection)
			if(predicate.fit(obj))
				toCollection.add(obj);

		return toCollection;
	}
	
	/**
	 * Returns the first match, or null when none fits, which cannot be told apart from a matching
	 * null element.
	 */
	public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
		for(T obj : collection)
			if(predicate.fit(obj)) return obj;

		return null;
	}

	/**
	 * Keeps the order and duplicates of collection1; cost depends on collection2's contains().
	 */
	public static <T> Collection<T> intersect(Collection<T> collection1, final Collection<T> collection2) {
		return Collections3.select(collection1, new Predicate<T>() {
			@Override
			public boolean fit(T obj) {
				return collection2.contains(obj);
			}
		});
	}

	/**
	 * Results go into a HashSet, so duplicates merge and order is lost.
	 */
	public static <T> Collection<T> union(Collection<T> collection1, Set<T> collection2) {
		Collection<T> result = new HashSet<T>();
		result.addAll(collection1);
		result.addAll(collection2);
		return result;
	}

	public static <T> Collection<T> except(Collection<T> collection1, final Collection<T> collection2) {
		return Collections3.select(collection1, new Predicate<T>() {
			@Override
			public boolean fit(T obj) {
				return !collection2.contains(obj);
			}
		});
	}

	/**
	 * Keeps the first occurrence of each element in order, for example [b, a, b] gives [b, a].
	 */
	public static <T> Collection<T> unique(Collection<T> candidates) {
		Set<T> allValues = new HashSet<T>();
		Collection<T> result = new ArrayList<T>();
		for(T obj : candidates) {
			if(allValues.contains(obj))
				continue;
			result.add(obj);
			allValues.add(obj);
		}
		return result;
	}

	public static <T> Set<T> set(T... values) {
		Set<T> ans = new HashSet<T>();
		Collections.addAll(ans, values);
		return ans;
	}

	/**
	 * Returns null for an empty list instead of throwing.
	 */
	public static <T> T last(List<T> list) {
		if(list.isEmpty()) return null;
		return list.get(list.size() - 1);
	}
	
	public static <T> void conj(Collection<T> coll, T value) {
		if(value != null) {
			coll.add(value);
		}
	}

	/**
	 * Recurses into nested collections, so [1, [2, [3]]] gives [1, 2, 3]; the casts are unchecked,
	 * so a wrong T only fails where elements are used.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> flatten(Iterable<?> coll) {
		Collection<T> ans = new ArrayList<T>();

		for(Object obj : coll) 
			if(obj instanceof Collection) {
				for(Object o : flatten((Collection<Object>)obj)) 
					ans.add((T)o);
			}
			else {
				ans.add((T)obj);
			}

		return ans;
	}
	
	/**
	 * Pairs keys and values by position and stops at the shorter collection; a repeated key keeps
	 * the later value.
	 */
	public static <K, V> Map<K, V> interleave(Collection<K> keys, Collection<V> values) {
		Map<K, V> map = new HashMap<K, V>();
		Iterator<V> iter = values.iterator();
		for(K key : keys) {
			if(!iter.hasNext()) break;
			V value = iter.next();
			map.put(key, value);
		}
		return map;
	}

}
