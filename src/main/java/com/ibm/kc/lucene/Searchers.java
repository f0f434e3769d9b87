/*
 * Keeps one IndexSearcher per locale in a cache shared by all callers, building it on first use
 * from a reader that IndexPool supplies. Callers pair each acquire with a release, which raise and
 * lower the reader's reference count. A single low-priority daemon thread runs two kinds of job.
 * One is a fixed-delay refresh that reopens changed readers, warms a new searcher and swaps it
 * into the cache. The other warms newly built searchers once, with isWarming reporting a locale
 * until its warm-up succeeds.
 */
package com.ibm.kc.lucene;

import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherWarmer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage {@link IndexSearcher}s and contents of the {@link IndexReader}s. This
 * class is thread safe.
 */
class Searchers {

	private static final Logger LOG = LoggerFactory.getLogger(Searchers.class);
	/**
	 * Lower bound in milliseconds for the refresh period; for example, a configured index cycle of
	 * 3000 still refreshes every 10000 ms.
	 */
	private static final long MIN_CYCLE = 10000l;

	private final IndexPool pool;
	private final SearcherWarmer warmer;
	private final ExecutorService es;
	private final Map<Locale, IndexSearcher> cache = new HashMap<Locale, IndexSearcher>();
	private final ScheduledExecutorService timer = Executors
			.newScheduledThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// The name uses the id of the thread calling newThread, not the new thread's
					// id; being a daemon, the thread does not keep the JVM alive.
					Thread t = new Thread(r,
							"IR-Keeper" + Thread.currentThread().getId());
					t.setDaemon(true);
					t.setPriority(Thread.MIN_PRIORITY);
					return t;
				}
			});

	public Searchers(IndexPool pool, SearcherWarmer warmer, ExecutorService es) {
		this.pool = pool;
		this.warmer = warmer;
		this.es = es;

		// The first refresh also waits one full cycle, so searchers built at startup are not
		// reopened straight away.
		long cycle = Math.max(MIN_CYCLE, IndexConfig.indexCycle());
		timer.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!IndexConfig.isRunning()) {
					LOG.debug("Skipping searcher refresh...");
					return;
				}

				// The locales are copied under the lock and refreshed outside it, since refresh
				// itself locks the cache and replaces entries in it while the set is being walked.
				Set<Locale> locales = new HashSet<Locale>();
				synchronized (cache) {
					locales.addAll(cache.keySet());
				}
				for (Locale locale : locales) {
					// Each locale's error is caught and logged so one failure neither skips the
					// remaining locales nor ends the scheduled job, which would stop running if an
					// exception escaped.
					try {
						refresh(locale);
					} catch (Exception e) {
						LOG.error("found error.", e);
					}
				}
			}
		}, cycle, cycle, TimeUnit.MILLISECONDS);
	}

	public IndexSearcher acquire(Locale lang) throws IOException {
		// A null locale is stored and looked up as Locales.NO_LOCALE, the same mapping isWarming
		// uses.
		if (lang == null) {
			lang = Locales.NO_LOCALE;
		}

		LOG.info("Acquiring search engine... {}", lang);

		IndexSearcher ans;
		synchronized (cache) {
			ans = cache.get(lang);

			if (ans != null) {
				// tryIncRef fails once the reader is closed, so the stale entry is dropped and a
				// new searcher is built below instead of handing out a dead one.
				if (!ans.getIndexReader().tryIncRef()) {
					LOG.debug("IndexSearcher already closed: {}", lang);
					cache.remove(lang);
					ans = null;
				}
			}

			if (ans == null) {
				LOG.info("Configuring new search engine... {}", lang);
				IndexReader reader = pool.obtain(lang);
				ans = new IndexSearcher(reader, es);
				// Warming runs later on the timer thread, so the new searcher is cached and
				// returned before it is warm.
				warmup(lang, ans);
				cache.put(lang, ans);
			}
		}

		return ans;
	}

	private void warmup(final Locale lang, final IndexSearcher s) {
		// After close has shut the timer down, submitting would be rejected, so warming is
		// skipped.
		if (warmer == null || timer.isShutdown()) {
			return;
		}

		// The locale is queued before the job is submitted, so isWarming answers true as soon as
		// acquire returns.
		warmingQueue.add(lang);

		timer.submit(new Runnable() {
			@Override
			public void run() {
				if (!IndexConfig.isRunning()) {
					LOG.debug("Abort searcher warming up.");
					return;
				}

				LOG.info("Warming up search engine... {}", lang);

				long time = System.currentTimeMillis();
				try {
					warmer.warm(s);

					warmingQueue.remove(lang);
				} catch (IOException e) {
					LOG.error("found error.", e);
				}

				if (LOG.isDebugEnabled()) {
					time = System.currentTimeMillis() - time;
					LOG.debug("Warming up took {} milli-seconds.", time);
				}
			}
		});
	}

	/**
	 * Lowers the count that acquire raised; every acquire must be matched by exactly one release.
	 */
	public void release(IndexSearcher searcher) throws IOException {
		assert searcher != null;
		searcher.getIndexReader().decRef();
	}

	private final Set<Locale> warmingQueue = Collections
			.synchronizedSet(new HashSet<Locale>());

	/**
	 * Check whether a given search engine is warming.
	 */
	public boolean isWarming(Locale locale) {
		if (locale == null) {
			locale = Locales.NO_LOCALE;
		}
		return warmingQueue.contains(locale);
	}

	private final Semaphore reopenLock = new Semaphore(1);

	public void refresh(Locale lang) throws IOException {
		LOG.info("Refreshing Lucene searcher ({}).", lang);

		IndexSearcher searcher = acquire(lang);
		try {
			IndexReader reader = searcher.getIndexReader();
			// tryAcquire lets only one reopen run at a time across all locales; a caller that
			// loses the race skips this refresh instead of waiting.
			if (reopenLock.tryAcquire()) {
				try {
					// Returns null when the index has not changed, in which case the current
					// searcher stays cached.
					IndexReader newReader = IndexReader.openIfChanged(reader);

					if (newReader != null) {
						pool.update(lang, newReader);

						LOG.info("Re-create Lucene searcher ({}).", lang);
						IndexSearcher newSearcher = new IndexSearcher(newReader, es);
						boolean success = false;
						try {
							if (warmer != null) {
								warmer.warm(newSearcher);
							}
							synchronized (cache) {
								IndexSearcher oldSearcher = cache.put(lang,
										newSearcher);
								// success is set once the new searcher is in the cache, which then
								// owns its reference; if warming throws first, the finally block
								// releases it so its reader is not leaked.
								success = true;
								if (oldSearcher != null) {
									// Drops the cache's reference to the replaced searcher;
									// callers still holding it keep it open until they release it.
									release(oldSearcher);
								}
							}
						} finally {
							if (!success) {
								release(newSearcher);
							}
						}
					}
				} finally {
					reopenLock.release();
				}
			}
		} finally {
			// Balances the acquire at the top of this method, whether or not a reopen happened.
			release(searcher);
		}
	}

	public void expireAll() throws IOException {
		synchronized (cache) {
			// Entries are dropped without being released, so the next acquire for any locale
			// builds a new searcher.
			cache.clear();
		}
	}

	public void expire(Locale lang) throws IOException {
		synchronized (cache) {
			if (cache.remove(lang) != null) {
				LOG.info("Expiring search engine... {}", lang);
			}
		}
	}

	private boolean closed = false;

	public synchronized void close() {
		// The closed flag makes repeated calls no-ops; stopping the timer first ends refresh and
		// warming work before cached searchers are released.
		if (!closed) {
			timer.shutdown();
			for (Map.Entry<Locale, IndexSearcher> ent : cache.entrySet()) {
				try {
					release(ent.getValue());
				} catch (IOException e) {
					LOG.error("found error.", e);
				}
			}
			closed = true;
		}
	}
}
