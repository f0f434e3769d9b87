/*
 * Factories for Provider instances: one fixed value, or a wrapper that computes once and caches.
 */
package com.ibm.common.core;

public final class Providers {
	
	private Providers() { }
	
	public static <T> Provider<T> lazy(final Provider<T> provider) {
		return new Provider<T>() {
			private Provider<T> value;
			public T get() {
				synchronized(provider) {
					// The first result, even null, is wrapped, so the source runs once; locking on
					// provider serializes concurrent first calls.
					if(value == null) value = of(provider.get());
					return value.get();
				}
			}
		};
	}
	
	public static <T> Provider<T> of(final T value) {
		return new Provider<T>() {
			public T get() {
				return value;
			}
		};
	}

}
