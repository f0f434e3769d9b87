package com.ibm.kc;

import com.ibm.kc.content.Repository;

/**
 * Holds the program's one repository of installed books.
 */
public final class Instance {

	private static final Repository REPOSITORY = new Repository();

	public static Repository getRepository() {
		return REPOSITORY;
	}

	private Instance() {
	}
}
