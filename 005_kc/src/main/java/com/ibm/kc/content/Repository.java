/*
 * Keeps a registry of named content sources. Each plain key maps to a Book built from a folder
 * path. A key of the form "name:attr" goes to that book's attributes, to KCConfig when the name is
 * "kc", or to a plain string map when no book has that name. Lookups for resources, anchors,
 * locales and sources all read the books map, and return InvalidSource or an empty result for
 * unknown names. A ContentUpdater is created lazily, and it decides whether a new book is ready at
 * once or waits for bookReady.
 */
package com.ibm.kc.content;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Monitors.Monitor;
import com.ibm.kc.utils.Sources.InvalidSource;
import com.ibm.kc.utils.Sources.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Repository {

	private static final Logger LOG = LoggerFactory.getLogger(Repository.class);

	/**
	 * Keyed by source name. It is a concurrent map, so readers can look up books while set,
	 * installContent or removeContent replace entries.
	 */
	private final Map<String, Book> books = new ConcurrentHashMap<String, Book>();
	/**
	 * Holds "name:attr" values whose name has no book. get checks this map first, so a value here
	 * hides a book attribute or a KCConfig entry with the same key.
	 */
	private final Map<String, String> map = new ConcurrentHashMap<String, String>();

	private final List<Monitor> monitors = new ArrayList<Monitor>();
	/**
	 * Updated by set, reset, installContent, removeContent and bookReady. It is read by
	 * isChangedSince, and by lastModified(String) as the fallback for unknown names.
	 */
	private volatile long lastModified;

	private ContentUpdater updater;

	/**
	 * Synchronized so that concurrent first callers end up sharing a single updater.
	 */
	protected synchronized ContentUpdater getContentUpdater() {
		if (updater == null) {
			updater = new ContentUpdater(this);
		}
		return updater;
	}

	/**
	 * Does not create the updater, so this stays empty until a set or install call has forced
	 * getContentUpdater.
	 */
	public Collection<ContentChangeHandler> getContentUpdaterHandlers() {
		if (updater == null) {
			return Collections.<ContentChangeHandler> emptyList();
		}
		return updater.getHandlers();
	}

	public Source getResource(String sourceName, String filePath) {

		Book book = books.get(sourceName);

		return book == null ? InvalidSource.INSTANCE : book.getResource(filePath);
	}

	public Source getResource(String sourceName, String filePath, Locale locale) {
		Source ans = InvalidSource.INSTANCE;

		Book book = books.get(sourceName);
		if (book != null) {
			ans = book.getResource(filePath, locale);
		}

		return ans;
	}

	public String set(String key, String value) {
		lastModified = System.currentTimeMillis();
		// The limit of 2 keeps later colons in the attribute: "p:a:b" gives ["p", "a:b"], while
		// "p" gives one part and is handled as a book key.
		String[] parts = key.split(":", 2);
		if (parts.length == 1) {
			/* Set the key to the corresponding book instance */
			if (value == null) {
				books.remove(key);
			} else {
				Book book = books.get(key);
				// A book is rebuilt only when it is new or its location changed. Setting the same
				// path again keeps the existing book and its ready state.
				if (book == null || !book.getLocation().equals(value)) {
					book = new Book(new File(value), key, System.currentTimeMillis());
					book.loadPlugins(this);
					books.put(key, book);

					// mark the book as ready right away unless the content updater has a book-ready reader
					if ( !getContentUpdater().hasBookReadyReader() ) {
						book.ready();
					}
				}
				// For the "kc" source, the book's folder path is also stored as the taxonomy path
				// setting.
				if (key.equals("kc")) {
					KCConfig.set(KCProperties.TAXONOMY_PATH, value);
				}
			}
			return null;
		}
		Book book = books.get(parts[0]);
		// With no book under the prefix, the value goes to the plain map, and the previous value
		// (or null) is returned.
		if (book == null) {
			if (value == null) {
				return map.remove(key);
			} else {
				return map.put(key, value);
			}
		} else if (value == null) {
			return book.removeAttribute(parts[1]);
		} else {
			// A value such as "a, b" creates books "a" and "b" that share the parent's folder.
			// Each is marked ready immediately and replaces any existing entry with that name.
			if (parts[1].equals("products")) {
				String[] ks = value.split(",");
				for (String k : ks) {
					// Create virtual product
					k = k.trim();
					Book subProduct = new Book(new File(book.getLocation()),
							k, System.currentTimeMillis());
					books.put(k, subProduct);
					subProduct.ready();
				}
			}
			if (parts[0].equals("kc")) {
				KCConfig.set(parts[1], value);
			}
			return book.setAttribute(parts[1], value);
		}
	}

	public void reset() {
		lastModified = System.currentTimeMillis();
		map.clear();
		books.clear();
	}

	public String get(String key) {
		String ans = map.get(key);
		// Lookup order is the plain map first, then a book's location for plain keys. For prefixed
		// keys it is KCConfig for "kc", otherwise the named book's attribute.
		if (ans == null) {
			int pos = key.indexOf(':');
			if (pos < 0) {
				Book book = books.get(key);
				if (book != null) {
					ans = book.getLocation();
				}
			} else if (pos > 0) {
				if (key.substring(0, pos).equals("kc")) {
					ans = KCConfig.get(key.substring(pos + 1));
				} else {
					Book book = books.get(key.substring(0, pos));
					if (book != null) {
						ans = book.getAttribute(key.substring(pos + 1));
					}
				}
			}
		}
		return ans;
	}

	public String get(String key, String defaultValue) {
		String ans = get(key);
		return ans == null ? defaultValue : ans;
	}

	public void addAnchorTarget(String candidate, String anchor) {
		int pos = candidate.indexOf('/');
		// The assert runs only when assertions are enabled. Without a '/', substring(0, -1) throws
		// instead.
		assert pos > 0;

		Book book = books.get(candidate.substring(0, pos));
		if (book != null) {
			book.addAnchorTarget(candidate, anchor);
		}
	}

	public Collection<String> getTargetsForAnchor(String anchor) {
		Collection<String> ans = new ArrayList<String>();
		// Collects the targets from every book, so the same target can appear more than once.
		for (Map.Entry<String, Book> ent : books.entrySet()) {
			ans.addAll(ent.getValue().getTargetsForAnchor(anchor));
		}
		return ans;
	}

	public Properties getAnchors(String sourceName) {
		Properties props = new Properties();
		Book book = books.get(sourceName);
		if (book != null) {
			// Inverts the alias table into candidate-to-anchor pairs. If a candidate is listed
			// under several anchors, the last one iterated wins.
			for (Map.Entry<String, Collection<String>> entry : book.alias
					.entrySet()) {
				for (String candidate : entry.getValue()) {
					props.setProperty(candidate, entry.getKey());
				}
			}
		}
		return props;
	}

	public boolean exists(String name) {
		return map.containsKey(name) || books.containsKey(name);
	}

	public Collection<String> sources(boolean excludePrivate) {
		return sources(excludePrivate, false);
	}

	public Collection<String> sources(boolean excludePrivate, boolean buildReadyOnly) {
		Set<String> sources = new HashSet<String>();
		for (Map.Entry<String, Book> ent : books.entrySet()) {
			// && binds tighter than ||. A book is skipped when it is private and excludePrivate is
			// set, or when it is not ready and buildReadyOnly is set.
			if (excludePrivate && ent.getValue().isPrivate() || (buildReadyOnly && !ent.getValue().isReady()) ) {
				continue;
			} else {
				sources.add(ent.getKey());
			}
		}
		return sources;
	}

	public boolean isChangedSince(long lastChecked) {
		return lastModified > lastChecked;
	}

	public long lastModified(String csName) {
		Book book = books.get(csName);
		return book == null ? lastModified : book.lastModified();
	}

	public void installContent(String key, File folder, Properties props,
			long timestamp) {
		installContent(key, folder, props, timestamp, null);
	}

	public void installContent(String key, File folder, Properties props,
			long timestamp, Book parent) {
		lastModified = System.currentTimeMillis();
		LOG.info("Install new content: {}", key);
		// The book is registered before the updater is told. If the updater fails, the error is
		// only logged and the book stays in the map.
		books.put(key, new Book(folder, key, timestamp, props, parent));
		try {
			getContentUpdater().add(key);
		} catch (Exception e) {
			LOG.error("Error when update content " + key, e);
		}
	}

	public void removeContent(String key) {
		lastModified = System.currentTimeMillis();
		LOG.info("Remove old content: {}", key);
		// The updater is notified while the book is still present, and only then is the book
		// dropped.
		getContentUpdater().remove(key);
		books.remove(key);
	}

	public List<String> sources(String product) {
		Book book = books.get(product);
		return book != null ? book.sources()
				: Collections.<String> emptyList();
	}

	public Collection<Locale> availableLocales(String sourceName) {
		Set<Locale> ans = new HashSet<Locale>();
		Book book = books.get(sourceName);
		if (book != null) {
			ans.addAll(book.availableLocales());
		}
		return ans;
	}

	public Collection<Locale> availableLocalesForTopic(String product,
			String topicKey) {
		Set<Locale> locales = new LinkedHashSet<Locale>();
		Book book = books.get(product);
		if (book != null) {
			Collection<Locale> candidates;
			// The locale part is stripped from the topic key, and the first path segment is
			// treated as the plugin id. For example, "foo_bar/x.html" with no locales for
			// "foo_bar" retries with "foo".
			topicKey = Locales.deLocaled(topicKey);
			String[] parts = topicKey.split("/", 2);
			if (parts.length == 2) {
				String pluginId = parts[0];
				candidates = book.availableLocales(pluginId);
				if (candidates.size() == 0 && pluginId.contains("_")) {
					candidates = book.availableLocales(pluginId.substring(0,
							pluginId.indexOf("_")));
				}
			} else {
				candidates = availableLocales(product);
			}
			locales.addAll(candidates);
			// The no-locale marker is removed, so only real locales are reported.
			locales.remove(Locales.NO_LOCALE);
		}
		return locales;
	}

	public Monitor monitor(File folder, int cycleInSeconds) {
		FolderListener folderListener = new FolderListener(this);
		LOG.info("Start monitoring configuration folder: {}", folder);
		Monitor monitor = FolderMonitor.connect(folder, folderListener,
				cycleInSeconds);
		// Monitors are kept in a plain list, which getAllMonitors returns directly rather than as
		// a copy.
		monitors.add(monitor);
		return monitor;
	}

	public Monitor monitor(File folder, int cycleInSeconds,
			ExecutorService runner) {
		FolderListener folderListener = new FolderListener(this);
		// Wraps the folder listener so its callbacks run on the given executor instead of the
		// monitor's thread.
		ConcurrentListener concurrentListenr = new ConcurrentListener(
				folderListener, runner);
		LOG.info("Start monitoring configuration folder: {}", folder);
		Monitor monitor = FolderMonitor.connect(folder, concurrentListenr,
				cycleInSeconds);
		monitors.add(monitor);
		return monitor;
	}

	public Book getBook(String sourceName) {
		return books.get(sourceName);
	}

	public String getSourcePath(String sourceName) {
		Book book = getBook(sourceName);
		if (book != null) return book.getLocation();
		
		return null;
	}

	/* package */List<Monitor> getAllMonitors() {
		return monitors;
	}

	/**
	 * Does nothing for unknown sources. The repository timestamp changes only when a book is
	 * actually marked ready.
	 */
	protected void bookReady(String source) {
		Book book = getBook(source);
		if (book != null) {
			book.ready();
			lastModified = System.currentTimeMillis();
		}
	}
}
