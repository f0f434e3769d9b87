/*
 * Caches opened ZipFile objects by path so repeated reads of the same archive share one handle.
 * open returns the cached handle while the file's modification time is unchanged and otherwise
 * opens a new one. Each handle carries a reference count that callers release with close, and a
 * handle dropped from the cache is really closed only once that count reaches zero. Handles leave
 * the cache by size, through the access-ordered map, and by age, through the open-time queue that
 * cleanup scans at the start of every open.
 */
package com.ibm.kc.utils;

import com.ibm.common.base.Pair;
import com.ibm.common.core.Option;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Zips {

	private static final class CachedZipFile extends ZipFile {

		private final Option<Boolean> discarded = Option.none();
		/**
		 * Starts at 1 for the caller of open; each cache hit adds one and each close subtracts
		 * one.
		 */
		private final AtomicInteger counter = new AtomicInteger(1);
		private final long stamp;

		private CachedZipFile(File file) throws IOException {
			super(file);
			stamp = file.lastModified();
		}

		@Override
		public String toString() {
			return String.format("%s:%d", super.getName(), counter.get());
		}

		public void forceClose() throws IOException {
			super.close();
		}

		public boolean isValid(long stamp) {
			return this.stamp == stamp;
		}

		@Override
		public void close() throws IOException {
			// balance drops only while the count is not negative, so closes beyond the references
			// taken do not reduce it.
			int count = counter.decrementAndGet();
			if (count >= 0) {
				balance.decrementAndGet();
			}
			if (count != 0) {
				return;
			}
			if (discarded.getOrElse(false)) {
				forceClose();
			}
		}

		public boolean tryClose() {
			discarded.set(true);
			if (counter.get() <= 0) {
				try {
					forceClose();
				} catch (IOException ignored) {}
			}
			return true;
		}

	}

	private static final class LRUZipMap extends
			LinkedHashMap<String, CachedZipFile> {

		private static final long serialVersionUID = -7150623253435318218L;

		private final int limit;

		private LRUZipMap(int limit) {
			super(limit, 0.7f, true);
			this.limit = limit;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedZipFile> eldest) {
			// tryClose always returns true, so once the size exceeds the limit the least recently
			// accessed archive is removed and is closed only if nobody still holds it; e.g. with
			// limit 2 and no other access, opening a, b, c evicts a.
			return size() > limit && eldest.getValue().tryClose();
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(Zips.class);

	private static final int MAX_ZIP = KCConfig
			.getAsInt(KCProperties.ZIP_CACHE_SIZE);

	private static final LRUZipMap cache = new LRUZipMap(MAX_ZIP);

	private static final AtomicLong balance = new AtomicLong();

	private static final AtomicLong id = new AtomicLong();
	
	// Collection of <ZipPath, open time> pairs sorted by open time.
	private static final Deque<Pair<String, Long>> Q_ZIP = new ArrayDeque<Pair<String, Long>>();

	public static void cleanup() {

		int zipCacheLife = KCConfig.getAsInt(KCProperties.ZIP_CACHE_LIFE);
		long now = System.currentTimeMillis();
		synchronized (Q_ZIP) {
			while (!Q_ZIP.isEmpty()) {
				Pair<String, Long> entry = Q_ZIP.peek();
				// Q_ZIP is in open order, so the scan stops at the first entry still within its
				// lifetime; e.g. with life 60000, an archive opened at 1000 is evicted once now
				// reaches 61000.
				if (entry.getSecond() + zipCacheLife > now) {
					break;
				}
				CachedZipFile zip = cache.remove(entry
						.getFirst());
				if (zip != null) {
					zip.tryClose();
				}
				Q_ZIP.remove();
			}
		}
	}

	public static void cleanup(String prefix) {
		synchronized (Q_ZIP) {
			Iterator<Pair<String, Long>> iter = Q_ZIP.iterator();
			while (iter.hasNext()) {
				Pair<String, Long> entry = iter.next();
				String path = entry.getFirst();
				if (path.startsWith(prefix)) {
					iter.remove();
					CachedZipFile zip = cache.remove(path);
					if (zip != null) {
						zip.tryClose();
					}
				}
			}
		}
	}

	public static synchronized ZipFile open(File file) throws IOException {
		cleanup();
		// Backslashes are normalized so the same archive named either way hits one cache entry.
		String path = file.getPath().replace('\\', '/');
		CachedZipFile ans = cache.get(path);
		if (ans != null) {
			// A changed modification time means the archive was rewritten, so the stale handle is
			// retired and a fresh one opened.
			if (ans.isValid(file.lastModified())) {
				ans.counter.incrementAndGet();
				return ans;
			}
			ans.tryClose();
			balance.decrementAndGet();
		}
		if (LOG.isDebugEnabled()
				&& id.incrementAndGet() % 100 == 0
				&& balance.get() > 100) {
			LOG.debug("Totally opened {} zip files and currently opened {}.",
					id.get(), balance.get());
		}
		ans = new CachedZipFile(file);
		cache.put(path, ans);
		balance.incrementAndGet();

		synchronized (Q_ZIP) {
			long now = System.currentTimeMillis();
			Q_ZIP.offerLast(new Pair<String, Long>(path, now));
		}

		return ans;
	}

}
