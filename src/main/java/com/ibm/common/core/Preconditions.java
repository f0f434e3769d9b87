/*
 * Argument and null checks that fail fast by throwing, so a caller can validate its inputs in a
 * single line before doing any work.
 */
package com.ibm.common.core;

public final class Preconditions {

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkArgument(boolean expression, Object message) {
		if (!expression) {
			// String.valueOf turns a null message into the text "null" instead of failing while
			// the exception is being built.
			throw new IllegalArgumentException(String.valueOf(message));
		}
	}

	/**
	 * Returns the reference it checked, so the check can sit inline in an assignment or a call.
	 */
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	public static <T> T checkNotNull(T reference, Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}

	private Preconditions() {
	}
}
