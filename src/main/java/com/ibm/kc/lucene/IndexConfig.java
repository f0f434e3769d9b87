/*
 * Gives static access to index settings read from KCConfig and holds the index component's running
 * and read-only flags. indexPath resolves the index directory lazily on first use and probes
 * whether it can be written. It falls back to the default path when the configured one cannot be
 * created, and sets the read-only flag when an existing directory fails the write test. startup
 * triggers that resolution.
 */
package com.ibm.kc.lucene;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexConfig {

	private static final Logger LOG = LoggerFactory
			.getLogger(IndexConfig.class);

	private static boolean isRunning = false;
	private static boolean isReadOnly = false;

	/**
	 * Null until the first indexPath call, then reused for as long as the class is loaded.
	 */
	private static File INDEX_PATH = null;

	public static File indexPath() {
		if (INDEX_PATH == null) {
			String path = KCConfig.get(KCProperties.INDEX_PATH);

			if (Strings.isBlank(path)) {
				path = KCProperties.INDEX_PATH.DEFAULT;
			}

			File f = new File(path);

			boolean isWritable = isWritable(f);

			// isWritable has already tried mkdirs, so a path that still does not exist could not
			// be created, and the default path is used instead.
			if (!f.exists() && isWritable == false) {

				LOG.warn("Index path is not writable: {}", f.getAbsolutePath());

				INDEX_PATH = new File(KCProperties.INDEX_PATH.DEFAULT);
				if (!INDEX_PATH.exists()) {
					if (!INDEX_PATH.mkdirs()) {
						LOG.error("Cannot create index path: {}", INDEX_PATH.getAbsolutePath());
					}
				}

			} else {

				INDEX_PATH = f;

				// Reached when the path exists but failed the write test: it is still used, but
				// marked read-only.
				if (!isWritable) {
					LOG.info("Setting index config as read-only.");
					IndexConfig.setReadyOnly(true);
				}
			}
		}

		return INDEX_PATH;
	}

	private static boolean isWritable(final File f) {
		// Creates the directory when it is missing. For a directory, canWrite is backed by a real
		// write: a file named after the current time in milliseconds is created and then deleted,
		// and failing to create it marks the path as not writable.
		boolean writable = (f.exists() || f.mkdirs()) && f.canWrite();

		/* Test if this path is really writable */
		if (writable && f.isDirectory()) {
			File testFile = new File(f, System.currentTimeMillis() + ".txt");
			try {
				FileUtils.touch(testFile);
			} catch (IOException e) {
				writable = false;
			} finally {
				if (testFile.exists()) {
					FileUtils.deleteQuietly(testFile);
				}
			}
		}
		return writable;
	}

	public static File indexPath(String name) {
		return new File(indexPath(), name);
	}

	public static long warmerThreshold() {
		return KCConfig.getAsLong(KCProperties.INDEX_WARMER_THRESHOLD);
	}

	public static boolean isAutoIndex() {
		return KCConfig.isEnabled(KCProperties.INDEX_AUTO);
	}

	public static int maxResult() {
		return KCConfig.getAsInt(KCProperties.HTML_SEARCH_RESULT_LIMIT);
	}

	public static String preCatalog() {
		return KCConfig.get(KCProperties.INDEX_CATALOG);
	}

	public static boolean isDefaultAnd() {
		final String and = "AND";
		// Exact, case-sensitive match: only the value AND gives true, and anything else, including
		// null, gives false.
		return and.equals(KCConfig.get(KCProperties.KEYWORD_SEARCH_PATTERN));
	}

	public static long indexCycle() {
		// The config holds seconds; for example, 600 becomes 600000 milliseconds.
		return KCConfig.getAsLong(KCProperties.INDEX_CYCLE) * 1000;
	}

	public static boolean isReadOnly() {
		return isReadOnly;
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static void setReadyOnly(boolean readOnly) {
		isReadOnly = readOnly;
	}

	public static void startup() {
		LOG.info("Starting index component...");
		isRunning = true;
		// Calling indexPath here resolves the directory at startup, which may also set the
		// read-only flag.
		LOG.info("Index path: {}", indexPath().getAbsolutePath());
	}

	@Deprecated
	public static void startup(Repository r) {
		// The repository argument is ignored.
		startup();
	}

	public static void shutdown() {
		LOG.info("Shutting down index component...");
		isRunning = false;
	}

	public static int maxWorkers() {
		return KCConfig.getAsInt(KCProperties.INDEX_MAX_WORKERS);
	}
}
