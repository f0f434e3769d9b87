/*
 * Exposes one entry inside a zip archive as a read-only Sources.Source, along with a resolver that
 * creates such sources for a fixed archive and catalogs that list an archive's file entries.
 * Reading goes through the shared cache in Zips, and the returned stream releases that cached
 * archive when closed. Existence checks and listings use ZipHelper instead. Writing, deleting and
 * type conversion are not supported.
 */
package com.ibm.kc.utils;

import com.ibm.common.Predef;
import com.ibm.common.core.Closure;
import com.ibm.common.core.Function;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipSource implements Sources.Source {

	public static final class ZipResolver implements Sources.Resolver {

		private final File root;

		private ZipResolver(File root) {
			this.root = root;
		}

		@Override
		public Sources.Source resolve(String key) {
			return ZipSource.create(root, key);
		}

		public static Sources.Resolver create(File file) {
			return new ZipResolver(file);
		}
	};

	public static enum ZipCatalog implements Pools.Catalog {
		INSTANCE;

		@Override
		public List<String> keys(String name) {
			// Collects every non-directory entry name with backslashes turned into slashes, so
			// keys use the same '/' separators as the rest of this class.
			final List<String> ans = new ArrayList<String>();
			try {
				ZipHelper.with(new File(name), new Closure<ZipFile>() {
					@Override
					public void execute(ZipFile obj) {
						Enumeration<? extends ZipEntry> enumerator = obj
								.entries();
						while (enumerator.hasMoreElements()) {
							ZipEntry ze = enumerator.nextElement();
							if (ze.isDirectory()) {
								continue;
							}
							String key = ze.getName().replace('\\', '/');
							ans.add(key);
						}
					}
				});
			} catch (ZipException e) {
				// An unreadable archive is logged and yields whatever names were gathered, usually
				// an empty list, instead of failing.
				LOG.warn("Error opening zip file: {}", name);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ans;
		}
	};

	public static class ZipCatalog2 implements Pools.Catalog {

		private final File root;

		private ZipCatalog2(File root) {
			this.root = root;
		}

		public static Pools.Catalog create(File file) {
			return new ZipCatalog2(file);
		}

		@Override
		public List<String> keys(String name) {
			List<String> ans = new ArrayList<String>();
			// The archive is listed afresh on every call; nothing is cached here.
			for (String key : ZipCatalog.INSTANCE.keys(root.getPath())) {
				// A null name returns every key; otherwise this is a plain prefix filter, e.g.
				// name "docs/" keeps "docs/a.html" but drops "img/b.png".
				if (name != null && !key.startsWith(name)) {
					continue;
				}
				ans.add(key);
			}
			return ans;
		}
	}

	@Override
	public <T> T as(Class<T> type) throws IOException {
		return null;
	}

	private final File file;
	private final String entry;
	private final String key;
	private final long timestamp;

	private ZipSource(File file, String entry) {
		this.file = file;
		this.entry = entry;
		// The key joins the archive path and the entry with '!', e.g. dir\a.zip on Windows with
		// entry x/y.html gives dir/a.zip!x/y.html.
		this.key = file.getPath().replace(File.separator, "/") + "!" + entry;
		// Captured once at construction, so getLastModified does not reflect later changes to the
		// archive.
		this.timestamp = file.lastModified();
	}

	public static Sources.Source create(File zip, String entry) {
		return new ZipSource(zip, entry);
	}

	@Override
	public String toString() {
		return key;
	}

	@Override
	public void delete() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean exists() {
		try {
			// File existence is checked first so that a missing archive is never opened; a corrupt
			// archive counts as absent.
			return file.exists()
					&& ZipHelper.with(file, new Function<ZipFile, Boolean>() {
						@Override
						public Boolean apply(ZipFile obj) {
							return obj.getEntry(entry) != null;
						}
					});
		} catch (ZipException e) {
			LOG.debug("Bad zip: {}", getKey());
		} catch (IOException e) {
			LOG.warn("IO error for " + getKey(), e);
		}
		return false;
	}

	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getMimeType() {
		return MimeTypeHelper.get(entry);
	}

	@Override
	public long getLastModified() {
		return timestamp;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// Zips.open may hand back a cached ZipFile shared with other readers, so each open must be
		// matched by exactly one zip.close() to keep the cache's reference count balanced.
		ZipFile zip = Zips.open(file);
		ZipEntry ze = zip.getEntry(entry);
		if (ze == null) {
			// Falls back to the backslash form of the entry name, for archives written with
			// Windows separators.
			ze = zip.getEntry(entry.replace('/', '\\'));
			if (ze == null) {
				try {
					// The archive is released before signalling not-found, since no stream will
					// exist to close it later.
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				throw new Sources.SourceNotFoundException();
			}
		}
		final InputStream in = Predef.buffer(zip.getInputStream(ze));
		return new InputStream() {

			// Starts at 1, so only the first close releases the stream and the archive; repeated
			// close calls take the count below zero and do nothing, which keeps the shared ZipFile
			// from being released twice.
			private final AtomicInteger counter = new AtomicInteger(1);

			// Only single-byte read is overridden, so bulk reads use InputStream's default loop
			// over read() against the buffered stream.
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public int available() throws IOException {
				return in.available();
			}

			@Override
			public void close() throws IOException {
				if (counter.decrementAndGet() != 0) {
					return;
				}
				// The finally releases the archive reference even if closing the entry stream
				// throws.
				try {
					in.close();
				} finally {
					try {
						zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		};
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void refresh() {}

	@Override
	public void touch() {}

	private static final Logger LOG = LoggerFactory
			.getLogger(ZipSource.class);

}
