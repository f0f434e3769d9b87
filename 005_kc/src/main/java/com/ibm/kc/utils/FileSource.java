/*
 * Exposes a file on disk as a Source, and resolves string keys to such files below a root folder.
 * FsResolver joins root and key, rejects keys whose canonical path leaves the root, and returns a
 * FileSource under that key. Reads, writes, deletes and touches go straight to the file, but the
 * modification time is cached: getLastModified reloads it at most every ten seconds, while refresh
 * and touch reset it at once.
 */
package com.ibm.kc.utils;

import com.ibm.kc.utils.Sources.Resolver;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.Sources.SourceNotFoundException;
import com.ibm.kc.utils.Sources.SourceWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSource implements Source {
	public static final class FsResolver implements Resolver {
		private final File root;

		private FsResolver(final File root) {
			this.root = root;
		}

		public static Resolver create(final File root) {
			return new FsResolver(root);
		}

		@Override
		public Source resolve(final String key) {
			final File file = new File(root, key);
			if (!isWithinRoot(file)) {
				throw new IllegalArgumentException("Key resolves outside of root folder: " + key);
			}
			return new FileSource(key, file);
		}

		private boolean isWithinRoot(final File file) {
			// A null or empty root turns the check off, so any key is accepted.
			if (root == null || root.getPath().isEmpty()) {
				return true;
			}
			try {
				final String base = root.getCanonicalPath();
				final String path = file.getCanonicalPath();
				// The trailing separator keeps look-alike siblings out: with root /data, /data/x
				// passes, while /database and a key of ../etc (canonically /etc) fail.
				final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return path.equals(base) || path.startsWith(prefix);
			} catch (final IOException e) {
				// If either path cannot be canonicalized, the key counts as outside the root and
				// resolve rejects it.
				return false;
			}
		}
	}

	private static Logger LOG = LoggerFactory.getLogger(FileSource.class);
	private final File file;
	private final String key;
	private long lastModified;
	private long lastChecked;

	private FileSource(final String key, final File file) {
		this.file = file;
		this.key = key;
		// Seeds the cache, so the first getLastModified calls need no disk access.
		this.refresh();
	}

	public static Source create(final String path) {
		return create(new File(path), path);
	}

	public static Source create(final File file) {
		return new FileSource(file.getPath(), file);
	}

	public static Source create(final File file, final String key) {
		// The inner source keeps the file path as its own key, and the given key goes to
		// SourceWrapper.
		return SourceWrapper.wrap(create(file), key);
	}

	@Override
	public String toString() {
		return key;
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public long getContentLength() {
		return file.length();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getMimeType() {
		return MimeTypeHelper.get(file.getName());
	}

	@Override
	public long getLastModified() {
		/*
		 * To avoid additional overhead on file access, we'll refresh at most once
		 * every 10 seconds
		 */
		if (lastChecked + 10000 < System.currentTimeMillis()) {
			refresh();
		}
		return lastModified;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (final FileNotFoundException e) {
			throw new SourceNotFoundException("File not found: " + file);
		}
	}

	@Override
	public void refresh() {
		lastModified = file.lastModified();
		lastChecked = System.currentTimeMillis();
	}

	@Override
	public void delete() {
		if (!file.delete()) {
			LOG.debug("Failed to delete file {}", file.getPath());
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		final File parentDir = file.getParentFile();
		// A failed mkdirs is only logged, and FileOutputStream then fails if the folder is still
		// missing.
		if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
			LOG.debug("Failed to create parent folder for {}", file.getPath());
		}
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void touch() {
		final long time = System.currentTimeMillis();
		// The cache takes the new time before the disk update, so it holds that time whether or
		// not setLastModified succeeds.
		lastModified = time;
		lastChecked = time;
		if (!file.setLastModified(time)) {
			LOG.debug("Failed to touch file {}", file.getPath());
		}
	}

	@Override
	public <T> T as(final Class<T> type) throws IOException {
		// Only File and Source are supported, and any other type yields null.
		if (File.class.equals(type)) {
			return (T) file;
		} else if (Source.class.equals(type)) {
			return (T) this;
		}
		return null;
	}
}
