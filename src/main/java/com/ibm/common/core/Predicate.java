/*
 * Yes-or-no test on one object, used for filtering and searching.
 */
package com.ibm.common.core;

public interface Predicate<T> {
	public boolean fit(T obj);
}
