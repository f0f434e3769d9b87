package com.ibm.common.core;

/**
 * A mutable holder of a value that may be absent.
 */
public final class Option<T> {

	private volatile T value;

	private Option(T value) {
		this.value = value;
	}

	public static <T> Option<T> some(T value) {
		return new Option<T>(value);
	}

	public boolean isDefined() {
		return value != null;
	}

	public boolean isEmpty() {
		return value == null;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	public void clear() {
		this.value = null;
	}
}
