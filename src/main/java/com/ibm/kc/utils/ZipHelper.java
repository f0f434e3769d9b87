/*
 * Opens a zip file, runs one callback on it and closes it in a finally block, even when the
 * callback throws.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Function;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Opens a zip file for the length of one call, then closes it.
 */
public final class ZipHelper {

	public static void with(File zip, Closure<ZipFile> closure) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			closure.execute(zipFile);
		} finally {
			zipFile.close();
		}
	}

	/**
	 * The result is returned after the zip is closed, so it must not read from the ZipFile later.
	 */
	public static <T> T with(File zip, Function<ZipFile, T> function) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			return function.apply(zipFile);
		} finally {
			zipFile.close();
		}
	}

	private ZipHelper() {
	}
}
