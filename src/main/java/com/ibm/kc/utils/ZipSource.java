/*
 * Exposes one entry of a zip file as a read-only Sources.Source whose key is the zip path, "!",
 * then the entry name. ZipResolver builds such sources for a fixed zip file, ZipCatalog lists the
 * non-directory entry names of a zip given by path, and ZipCatalog2 filters its own file's list by
 * prefix. Deleting and output streams throw UnsupportedOperationException; each read opens the zip
 * anew and ties its lifetime to the returned stream.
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

/**
 * A read-only source backed by a single entry of a zip file.
 * 
 * @see com.ibm.kc.utils.Sources
 * @see com.ibm.kc.utils.Pools
 */
public final class ZipSource implements Sources.Source {
	/**
	 * Three states let exists() tell an unchecked entry apart from a known answer.
	 */
	private static enum EntryExists {
		NOT_INITIALIZED, FALSE, TRUE
	}

	/**
	 * This is a {@link Sources.Resolver} implementation that resolves reference
	 * to {@link ZipSource}.
	 */
	public final static class ZipResolver implements Sources.Resolver {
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
	}

	/** This is the pools {@link Pools.Catalog} that catalogs zip sources. */
	public static enum ZipCatalog implements Pools.Catalog {
		INSTANCE;

		@Override
		public List<String> keys(String name) {
			final List<String> ans = new ArrayList<String>();
			try {
				ZipHelper.with(new File(name), new Closure<ZipFile>() {
					@Override
					public void execute(ZipFile zipFile) {
						Enumeration<? extends ZipEntry> enumerator = zipFile
								.entries();
						while (enumerator.hasMoreElements()) {
							ZipEntry ze = enumerator.nextElement();
							if (ze.isDirectory()) {
								continue;
							}
							// Backslash names become slash names; openInputStream retries with
							// backslashes, so a listed "a/b" still finds a stored "a\b".
							String key = ze.getName().replace('\\', '/');
							ans.add(key);
						}
					}
				});
			} catch (ZipException e) {
				// A bad zip yields the list gathered so far instead of an exception.
				LOG.warn("Error opening zip file: {}", name);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ans;
		}
	}

	/**
	 * Catalogs the entries of a particular zip file, filtered by key prefix.
	 */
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
			for (String key : ZipCatalog.INSTANCE.keys(root.getPath())) {
				// A null name keeps every key; "docs/" keeps "docs/a.html" and drops "img/x.png".
				if (name != null && !key.startsWith(name))
					continue;
				ans.add(key);
			}
			return ans;
		}
	}

	@Override
	public <T> T as(Class<T> type) throws IOException {
		return null;
	}

	private final static Logger LOG = LoggerFactory
			.getLogger(ZipSource.class);
	private EntryExists entryExistsCache = EntryExists.NOT_INITIALIZED;
	private final File file;
	private final String entry;
	private final String key;
	private final long timestamp;

	private ZipSource(File file, String entry) {
		this.file = file;
		this.entry = entry;
		// Zip dir/a.zip with entry x/y.html gives key "dir/a.zip!x/y.html", after system
		// separators are turned into slashes.
		this.key = (file.getPath().replace(File.separator, "/")) + "!" + entry;
		// Read once here, so getLastModified keeps this value even if the zip changes later.
		this.timestamp = file.lastModified();
	}

	public static Sources.Source create(File zip, String entry) {
		return new ZipSource(zip, entry);
	}
	
	public @Override String toString(){
		return key;
	}

	@Override
	public void delete() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean exists() {
		// Only a check that reaches the zip caches its answer; a missing file or an exception
		// returns false uncached, so it is checked again next time.
		if (entryExistsCache == EntryExists.NOT_INITIALIZED)
			try {
				return file.exists()
						&& ZipHelper.with(file, new Function<ZipFile, Boolean>() {
							@Override
							public Boolean apply(ZipFile zipFile) {
								if (zipFile.getEntry(entry) != null) {
									entryExistsCache = EntryExists.TRUE;
								} else {
									entryExistsCache = EntryExists.FALSE;
								}
								return entryExistsCache == EntryExists.TRUE;
							}
						});
			} catch (ZipException e) {
				LOG.debug("Bad zip: {}", getKey());
				return false;
			} catch (IOException e) {
				LOG.warn("IO error for " + getKey(), e);
				return false;
			}
		return entryExistsCache == EntryExists.TRUE;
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
		final ZipFile zip = new ZipFile(file);		
		ZipEntry ze = zip.getEntry(entry);
		if (ze == null) {
			// Falls back to the backslash form of the name for entries stored with that separator.
			ze = zip.getEntry(entry.replace('/', '\\'));
			if (ze == null) {
				try {zip.close();}catch(IOException e){e.printStackTrace();}
				throw new Sources.SourceNotFoundException();
			}
		}
		final InputStream in = Predef.buffer(zip.getInputStream(ze));
		// closing the returned stream also closes the underlying zip file
		return new InputStream(){
			// Starts at 1, so only the first close releases the entry stream and zip; a second
			// close reaches -1 and returns at once.
			private final AtomicInteger counter = new AtomicInteger(1);
			public @Override int read() throws IOException {return in.read();}
			public @Override int available() throws IOException {return in.available();}
			public @Override void close() throws IOException {
				if(counter.decrementAndGet()!=0)return;
				// The zip is closed in finally so it is released even when closing the entry
				// stream fails.
				try{in.close();}
				finally {try{zip.close();}catch(IOException e){e.printStackTrace();}}
			}
		};
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void refresh() {
	}
	@Override
	public void touch() {
	}
}
