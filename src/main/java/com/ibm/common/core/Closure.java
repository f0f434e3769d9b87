/*
 * Callback that takes one value and returns nothing, run for side effects.
 */
package com.ibm.common.core;

public interface Closure<T> {
	public void execute(T value);
}
