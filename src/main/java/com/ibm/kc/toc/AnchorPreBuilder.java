/*
 * Fills the repository's anchor targets for a newly added content set in one of three ways, and
 * records the resulting anchors in a disk cache keyed by the content set name. A cache that is
 * newer than the repository copy is replayed directly. A book with a parent copies the parent's
 * anchors and renames their leading path segment. Otherwise every .ditamap found in each locale
 * folder, on disk or inside zip archives, is run through CachedTocParser over ByTypeTocParser; the
 * parsers register anchors on the repository as a side effect, and that anchor set is then cached.
 */
package com.ibm.kc.toc;

import com.ibm.common.Predef;
import com.ibm.common.core.Closure;
import com.ibm.kc.content.Book;
import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.FileSource;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.ZipHelper;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construct anchor cache.
 */
public class AnchorPreBuilder extends ContentChangeHandler {
	private static final Logger LOG = LoggerFactory.getLogger(AnchorPreBuilder.class);
	/**
	 * Shared by all instances and used here only in its properties form, keyed by content set
	 * name.
	 */
	private static final DiskCache<Toc> CACHE = new DiskCache<Toc>();
	private final PluginsTocPreBuilder pluginsBuilder = new PluginsTocPreBuilder();

	@Override
	public void contentAdded(String name, final Repository repo) {
		long lastCacheTime = DiskCache.getCacheTimestamp(name);
		Book book = repo.getBook(name);
		// Anchors count as current only when the repository copy is strictly older than the cache
		// timestamp; the logs below treat a negative timestamp as a missing cache file.
		if (repo.lastModified(name) < lastCacheTime) {
			LOG.info("Load anchor for {} from disk cache.", name);
			Properties prop = CACHE.getAsProperties(name);
			for (Map.Entry<Object, Object> entry : prop.entrySet()) {
				repo.addAnchorTarget((String) entry.getKey(), (String) entry.getValue());
			}
		} else if (book != null && book.parent() != null) {
			// Copy anchors from parent book directly.
			LOG.info("Load anchor for {} from parent book.", name);
			Properties pAnchors = repo.getAnchors(book.parent().sourceName());
			// Keys and values are rewritten from parentName/rest to name/rest, so
			// 'parent/maps/a.ditamap/0' becomes 'child/maps/a.ditamap/0' when name is 'child'.
			Properties anchors = alterProductKey(pAnchors, name);
			for (Map.Entry<Object, Object> entry : anchors.entrySet()) {
				repo.addAnchorTarget((String) entry.getKey(), (String) entry.getValue());
			}
			CACHE.put(name, anchors);
		} else {
			if (lastCacheTime < 0) {
				LOG.info("Anchor cache file not exist.");
			} else {
				LOG.info("Anchor cache file expired.");
			}

			LOG.info("Scanning anchors for: {}", name);
			pluginsBuilder.contentAdded(name, repo);

			final List<Sources.Source> candidates = new ArrayList<Sources.Source>();
			String SEPARATOR = ":";
			// sb is a reused key buffer that holds 'name:' between files. The locale-prefixed file
			// name is appended for each file and cut back afterwards, so a key never carries text
			// from an earlier file or zip entry.
			StringBuilder sb = new StringBuilder(80);
			sb.append(name).append(SEPARATOR);
			final int sourceNamePrefixLength = sb.length();
			String base = repo.get(name);

			for (Locale locale : repo.availableLocales(name)) {
				String path = base + "/" + Locales.prefix(locale, "");
				File[] files = new File(path).listFiles();
				// listFiles gives null when the path is not a readable directory; the empty array
				// passed to Predef.or covers that case.
				for (final File file : Predef.or(files, new File[] {})) {
					if (!file.isFile())
						continue;
					final String fileName = file.getName();
					sb.append(Locales.prefix(locale, fileName));
					final int fileNamePrefixLength = sb.length();
					if (fileName.endsWith(".ditamap")) {
						StringBuilder keyBuilder = new StringBuilder();
						keyBuilder.append(name).append(SEPARATOR).append(Locales.prefix(locale, fileName));
						// Built with its own builder, and it yields the same text that sb holds at
						// this point.
						candidates.add(FileSource.create(file, keyBuilder.toString()));
					} else if (fileName.endsWith(".zip")) {
						try {
							ZipHelper.with(file, new Closure<ZipFile>() {
								@Override
								public void execute(ZipFile zip) {
									Enumeration<? extends ZipEntry> e = zip.entries();
									while (e.hasMoreElements()) {
										ZipEntry zipEntry = e.nextElement();
										if (zipEntry.getName().endsWith(".ditamap")) {
											// A zip entry key is 'name:' plus the prefixed zip
											// name, then '!' and the entry path; the wrapper makes
											// parsers see this key instead of the zip source's
											// own.
											sb.append('!').append(zipEntry.getName());
											Sources.Source src = ZipSource.create(file, zipEntry.getName());
											src = Sources.SourceWrapper.wrap(src, sb.toString());
											candidates.add(src);
										}
										// Cut back after every entry, whether it matched or not,
										// so the next entry starts from the zip's key prefix.
										sb.setLength(fileNamePrefixLength);
									}
								}
							});
						} catch (IOException e) {
							// An unreadable archive is logged and skipped, and the remaining files
							// are still scanned.
							LOG.warn("IOException when scanning {}. Skip.", file.getAbsolutePath());
						}
					}
					sb.setLength(sourceNamePrefixLength);
				}
			}

			// The returned Toc objects are discarded; this loop runs for the anchor targets the
			// parsers add to repo.
			for (Sources.Source candidate : candidates) {
				new CachedTocParser(new ByTypeTocParser()).parse(repo, candidate);
			}

			// Cached so that a later call on an unchanged repository takes the first branch.
			Properties prop = repo.getAnchors(name);
			CACHE.put(name, prop);
		}
	}

	private Properties alterProductKey(Properties props, String name) {
		Properties p = new Properties();
		for (Object k : props.keySet()) {
			String key = (String) k;
			p.put(replaceHead(key, "/", name), replaceHead((String) props.get(k), "/", name));
		}
		return p;
	}

	/**
	 * Returns null if any argument is null, and returns s unchanged if it has no separator.
	 * Otherwise head replaces everything before the first separator, so ('a/b/c', '/', 'x') gives
	 * 'x/b/c'. split treats separator as a regular expression.
	 */
	private String replaceHead(String s, String separator, String head) {
		if (s == null || separator == null || head == null)
			return null;
		if (!s.contains(separator)) {
			return s;
		}

		StringBuilder sb = new StringBuilder(head);
		return sb.append(separator).append(s.split(separator, 2)[1]).toString();
	}
}
