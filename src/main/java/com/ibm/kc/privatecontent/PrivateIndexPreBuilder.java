/*
 * Runs the parent's per-locale index build on a fixed thread pool, so adding content does not
 * block the caller. Content is indexed when the configured searcher starts with "lucene" or when
 * the content is private. Each build's Future goes into a static list, and stop waits for all of
 * them before shutting the pool down. The book is flagged as indexing while its task runs.
 */
package com.ibm.kc.privatecontent;

import com.ibm.common.core.Strings;
import com.ibm.kc.LifeCycle;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Book;
import com.ibm.kc.content.Repository;
import com.ibm.kc.lucene.IndexConfig;
import com.ibm.kc.security.EntitleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prebuild index upon private content including all locales.
 */
public class PrivateIndexPreBuilder extends PreBuilder implements LifeCycle {
	private static final Logger LOG = LoggerFactory
			.getLogger(PrivateIndexPreBuilder.class);
	private static final String SEARCHER_LUCENE = "lucene";

	// futures of all submitted pre-build tasks, awaited on stop
	private static List<Future<?>> futures = new ArrayList<Future<?>>();

	private static int workerId = 0;
	private final ExecutorService threadPoolExecutor = Executors
			.newFixedThreadPool(IndexConfig.maxWorkers(), new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					// The id is incremented before use and wraps after reaching maxWorkers, so
					// with maxWorkers 2 the threads are named PreBuilder1, PreBuilder2,
					// PreBuilder0, PreBuilder1.
					PrivateIndexPreBuilder.workerId = PrivateIndexPreBuilder.workerId >= IndexConfig
							.maxWorkers() ? 0
							: PrivateIndexPreBuilder.workerId + 1;
					return new Thread(r, "PreBuilder"
							+ PrivateIndexPreBuilder.workerId);
				}
			});

	@Override
	public void contentAdded(String name, Repository repo) {
		LOG.info("Indexing private content...");
		String searcher = KCConfig.get(KCProperties.SEARCHER);
		boolean isIndexingAll = !Strings.isBlank(searcher) && searcher.startsWith(SEARCHER_LUCENE);

		if (isIndexingAll || EntitleHelper.isPrivateContent(repo, name)) {
			try {
				Future<?> future = submit(name, repo);
				futures.add(future);
			} catch (Exception e) {
				LOG.error("Find error(will be ignored):", e);
			}
		}
	}

	public boolean isFuturesDone() {
		for (Future<?> f : futures) {
			if (!f.isDone()) {
				return false;
			}
		}
		return true;
	}

	private synchronized Future<?> submit(final String key, final Repository repo) {
		return threadPoolExecutor.submit(new Runnable() {
			@Override
			public void run() {
				LOG.info("Start pre-build index asynchronously for key: {}", key);
				Book book = repo.getBook(key);
				// The flag is cleared in finally, so a failed build does not leave the book marked
				// as indexing.
				book.setIndexing(true);
				try {
					// Calls PreBuilder's per-locale loop, not this class's override, which would
					// only submit another task.
					PrivateIndexPreBuilder.super.contentAdded(key, repo);
				} catch (Exception e) {
					LOG.info("Failed to pre-build index asynchronously for key: "
							+ key, e);
				} finally {
					book.setIndexing(false);
				}
				LOG.info("End pre-build index asynchronously for key: {}", key);
			}

		});
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void stop() throws Exception {
		// Polls every 10 seconds until every recorded build has finished, then shuts the pool
		// down, so stop can block for as long as the slowest build takes.
		while (true) {
			if (isFuturesDone()) {
				threadPoolExecutor.shutdown();
				break;
			} else {
				Thread.sleep(10000l);
			}
		}

	}

}
