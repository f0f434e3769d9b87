/*
 * Wraps another TocParser with two caches, an in-memory cache and then a disk cache, both keyed by
 * the source key with ':' turned into '/' and checked against a modification time. The wrapped
 * parser runs only from the innermost provider, so anything it does to the repository happens only
 * when both caches fall through to it.
 */
package com.ibm.kc.toc;

import com.ibm.common.core.Provider;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Caches;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse Toc from cache.
 */
public class CachedTocParser implements TocParser {
	private static final Logger LOG = LoggerFactory.getLogger(CachedTocParser.class);
	private static final Caches.Cache CACHE = Caches.CacheFactory.get(CachedTocParser.class);
	private final TocParser parser;

	public CachedTocParser(TocParser parser) {
		this.parser = parser;
	}

	@Override
	public Toc parse(final Repository repo, final Sources.Source t) {
		String[] parts = t.getKey().split("[/:]", 2);
		if (parts.length < 2) {
			return null;
		}
		String csName = parts[0];
		String tocName = parts[1];
		// For an 'ehstoc' fragment, the whole content set's modification time is used instead of
		// the source's own.
		final long lastModified = "ehstoc".equals(Locales.deLocaled(tocName)) ? repo.lastModified(csName) : t
				.getLastModified();
		final String cacheKey = t.getKey().replace(':', '/');
		List<Toc> ans = CACHE.get(cacheKey, new Provider<List<Toc>>() {
			@Override
			public List<Toc> get() {
				return new DiskCache<Toc>(new Provider<List<Toc>>() {
					@Override
					public List<Toc> get() {
						LOG.debug("Reload TOC: {}", t.getKey());
						Toc toc = CachedTocParser.this.parser.parse(repo, t);
						if (toc == null)
							return Collections.<Toc> emptyList();
						else
							return Arrays.asList(toc);
					}
				}).getAsList(cacheKey, lastModified, Toc.class);
			}
		}, lastModified);
		// A null parse is stored as an empty list so that it is cached too, and it is turned back
		// into null here.
		return ans.isEmpty() ? null : ans.get(0);
	}
}
