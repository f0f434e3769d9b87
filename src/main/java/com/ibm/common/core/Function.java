/*
 * Single-argument transformation from F to T, used for mapping collections.
 */
package com.ibm.common.core;

public interface Function<F, T> {
	T apply(F value);
}
