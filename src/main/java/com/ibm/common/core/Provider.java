/*
 * Supplier of a value on demand, with no arguments.
 */
package com.ibm.common.core;

public interface Provider<T> {
	T get();
}
