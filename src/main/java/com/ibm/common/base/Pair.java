/*
 * Holds two values fixed at construction, either of which may be null, and returns each unchanged.
 */
package com.ibm.common.base;

/**
 * An immutable pair of two values.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Lets callers skip the type arguments, which Java infers from the arguments.
	 */
	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
