/*
 * Keeps named content sources (books), string settings and locale queries over them. set and get
 * share one key grammar. A bare name stands for a book's location. name:attribute stands for that
 * book's attribute, or for a plain map entry when no such book is loaded. kc keys also reach
 * KCConfig. Resource and locale lookups are passed on to the named Book. Changes to books and
 * settings stamp lastModified for isChangedSince. installContent, removeContent and bookReady work
 * with a ContentUpdater that is created on first use. monitor attaches folder watchers that report
 * changes through a FolderListener.
 */
package com.ibm.kc.content;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Monitors;
import com.ibm.kc.utils.Sources;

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

	private static final Logger LOG = LoggerFactory
			.getLogger(Repository.class);

	private final Map<String, Book> books = new ConcurrentHashMap<String, Book>();
	/**
	 * Holds name:attribute settings whose book was not loaded when they were set; get reads this
	 * map before any book.
	 */
	private final Map<String, String> map = new ConcurrentHashMap<String, String>();
	private final List<Monitors.Monitor> monitors = new ArrayList<Monitors.Monitor>();

	/**
	 * This field will only be updated when books and map are changed like set/remove/reset/add/install.
	 */
	private volatile long lastModified;
	private ContentUpdater updater;

	/**
	 * The synchronized getter keeps a single instance. getContentUpdaterHandlers reads the field
	 * directly and returns an empty list until the updater exists.
	 */
	protected synchronized ContentUpdater getContentUpdater() {
		if (this.updater == null) {
			this.updater = new ContentUpdater(this);
		}
		return this.updater;
	}

	public Collection<ContentChangeHandler> getContentUpdaterHandlers() {
		if (this.updater == null) {
			return Collections.emptyList();
		}
		return this.updater.getHandlers();
	}

	public Sources.Source getResource(String sourceName, String filePath) {
		Book book = this.books.get(sourceName);
		return book == null ? Sources.InvalidSource.INSTANCE : book
				.getResource(filePath);
	}

	public Sources.Source getResource(String sourceName, String filePath, Locale locale) {
		Sources.Source ans = Sources.InvalidSource.INSTANCE;
		Book book = this.books.get(sourceName);
		if (book != null) {
			ans = book.getResource(filePath, locale);
		}
		return ans;
	}

	public String set(String key, String value) {
		this.lastModified = System.currentTimeMillis();

		// Splits into at most two parts: a:b:c gives a and b:c, so only the first colon names the
		// book.
		String[] parts = key.split(":", 2);
		if (parts.length == 1) {
			if (value == null) {
				this.books.remove(key);
			} else {
				Book book = this.books.get(key);
				// A book is rebuilt only for a new name or a changed location, so setting the same
				// value again keeps the loaded book. The readiness check creates the updater if
				// needed. When the updater has a book-ready reader, the book stays unready here
				// and can be marked ready later by bookReady.
				if ((book == null) || (!book.getLocation().equals(value))) {
					book = new Book(new File(value), key,
							System.currentTimeMillis());
					book.loadPlugins(this);
					this.books.put(key, book);
					if (!getContentUpdater().hasBookReadyReader()) {
						book.ready();
					}
				}
				if (key.equals("kc")) {
					KCConfig.set(KCProperties.TAXONOMY_PATH, value);
				}
			}
			return null;
		}

		Book book = this.books.get(parts[0]);
		// With no such book, the full key, colon included, is stored in or removed from the map
		// and the previous value is returned. KCConfig is not touched on this path.
		if (book == null) {
			if (value == null) {
				return this.map.remove(key);
			}
			return this.map.put(key, value);
		}
		if (value == null) {
			return book.removeAttribute(parts[1]);
		}
		// Example: p:products set to "a, b" registers books a and b that share p's location, each
		// ready at once. The attribute itself is still stored below.
		if (parts[1].equals("products")) {
			String[] ks = value.split(",");
			for (String k : ks) {
				k = k.trim();
				Book subProduct = new Book(new File(book.getLocation()), k,
						System.currentTimeMillis());
				this.books.put(k, subProduct);
				subProduct.ready();
			}
		}
		if (parts[0].equals("kc")) {
			KCConfig.set(parts[1], value);
		}
		return book.setAttribute(parts[1], value);
	}

	public void reset() {
		this.lastModified = System.currentTimeMillis();
		this.map.clear();
		this.books.clear();
	}

	public String get(String key) {
		String ans = this.map.get(key);

		// The map wins. Otherwise a bare name gives the book's location, a kc: prefix reads
		// KCConfig, and any other prefix reads the book attribute. A key that starts with a colon
		// is answered only from the map.
		if (ans == null) {
			int pos = key.indexOf(':');
			if (pos < 0) {
				Book book = this.books.get(key);
				if (book != null) {
					ans = book.getLocation();
				}

			} else if (pos > 0) {
				if (key.substring(0, pos).equals("kc")) {
					ans = KCConfig.get(key.substring(pos + 1));
				} else {
					Book book = this.books.get(key.substring(0, pos));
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
		// Candidates look like book/path, and the part before the first slash picks the book. With
		// assertions off, a candidate with no slash makes substring throw
		// StringIndexOutOfBoundsException. Unknown books are ignored.
		int pos = candidate.indexOf('/');
		assert (pos > 0);
		Book book = this.books.get(candidate.substring(0, pos));
		if (book != null) {
			book.addAnchorTarget(candidate, anchor);
		}
	}

	public Collection<String> getTargetsForAnchor(String anchor) {
		Collection<String> ans = new ArrayList<String>();
		for (Map.Entry<String, Book> ent : this.books.entrySet()) {
			ans.addAll(ent.getValue().getTargetsForAnchor(anchor));
		}
		return ans;
	}

	public Properties getAnchors(String sourceName) {
		Properties props = new Properties();
		Book book = this.books.get(sourceName);
		if (book != null) {
			// Inverts the book's alias map so that each candidate maps to the key it is listed
			// under. A candidate listed under several keys keeps the last key iterated.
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
		return this.map.containsKey(name) || this.books.containsKey(name);
	}

	public Collection<String> sources(boolean excludePrivate) {
		return sources(excludePrivate, false);
	}

	public Collection<String> sources(boolean excludePrivate,
			boolean buildReadyOnly) {
		Set<String> sources = new HashSet<String>();
		for (Map.Entry<String, Book> ent : this.books.entrySet()) {

			// Private books are skipped when asked, and so are books that are not yet ready.
			if ((excludePrivate && ent.getValue().isPrivate())
					|| (buildReadyOnly && (!ent.getValue().isReady()))) {
				continue;
			}
			sources.add(ent.getKey());
		}
		return sources;
	}

	public boolean isChangedSince(long lastChecked) {
		// The test is strictly greater, so a change stamped in the same millisecond as lastChecked
		// is not reported.
		return this.lastModified > lastChecked;
	}

	public long lastModified(String csName) {
		Book book = this.books.get(csName);
		// Unknown names fall back to the timestamp for the whole repository.
		return book == null ? this.lastModified : book.lastModified();
	}

	public void installContent(String key, File folder, Properties props,
			long timestamp) {
		installContent(key, folder, props, timestamp, null);
	}

	public void installContent(String key, File folder, Properties props,
			long timestamp, Book parent) {
		this.lastModified = System.currentTimeMillis();
		LOG.info("Install new content: {}", key);

		// The book is registered before the updater is told. A failure in the updater is only
		// logged, so the book stays installed.
		this.books.put(key, new Book(folder, key, timestamp, props, parent));
		try {
			getContentUpdater().add(key);
		} catch (Exception e) {
			LOG.error("Error when update content " + key, e);
		}
	}

	public void removeContent(String key) {
		this.lastModified = System.currentTimeMillis();
		LOG.info("Remove old content: {}", key);
		// The updater drops the key before the book leaves the map.
		getContentUpdater().remove(key);
		this.books.remove(key);
	}

	/**
	 * List sources under a product namespace.
	 * 
	 * @param product
	 *            namespace of sources.
	 */
	public List<String> sources(String product) {
		Book book = this.books.get(product);
		return book != null ?
  book.sources() : Collections.<String> emptyList();
	}

	/**
	 * List available locales for a source.
	 * 
	 * @param sourceName
	 *            source path name.
	 */
	public Collection<Locale> availableLocales(String sourceName) {
		// Returns a new set, so callers can change it without affecting the book.
		Set<Locale> ans = new HashSet<Locale>();
		Book book = this.books.get(sourceName);
		if (book != null) {
			ans.addAll(book.availableLocales());
		}
		return ans;
	}

	/**
	 * List locales for a book topic.
	 * 
	 * <pre>
	 * The target topic should be like book/plugin_id/topic.html.
	 * To avoid all locales supported by book, only plugin_id locales are returned. In rare case, the plugin_id may also
	 * contain a book id as an prefix (like plugin_id is book_id_plugin_id), the locales supported by book are also
	 * returned.
	 * 
	 * e.g.
	 * 1. given book/plugin_id/topic.html, will return en-us only if this locale has en-us/& plugin_id/ folder.
	 * 2. given book/topic.html, will return locales supported by book.
	 * </pre>
	 */
	public Collection<Locale> availableLocalesForTopic(String product,
			String topicKey) {
		Set<Locale> locales = new LinkedHashSet<Locale>();
		Book book = this.books.get(product);
		if (book != null) {
			topicKey = Locales.deLocaled(topicKey);
			Collection<Locale> candidates;
			// Example: plugin_x/topic.html asks the book for plugin_x's locales. If there are none
			// and the id holds an underscore, as in bk_plugin, the part before the first
			// underscore (bk) is tried. A key with no slash uses all of the product's locales.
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
			// avoid default locale
			locales.remove(Locales.NO_LOCALE);
		}
		return locales;
	}

	public Monitors.Monitor monitor(File folder, int cycleInSeconds) {
		FolderListener folderListener = new FolderListener(this);
		LOG.info("Start monitoring configuration folder: {}", folder);

		Monitors.Monitor monitor = FolderMonitor.connect(folder,
				folderListener, cycleInSeconds);
		this.monitors.add(monitor);
		return monitor;
	}

	public Monitors.Monitor monitor(File folder, int cycleInSeconds,
			ExecutorService runner) {
		FolderListener folderListener = new FolderListener(this);
		// Same as the two-argument form, except the listener is wrapped in a ConcurrentListener
		// with the given executor.
		ConcurrentListener concurrentListenr = new ConcurrentListener(
				folderListener, runner);
		LOG.info("Start monitoring configuration folder: {}", folder);

		Monitors.Monitor monitor = FolderMonitor.connect(folder,
				concurrentListenr, cycleInSeconds);
		this.monitors.add(monitor);
		return monitor;
	}

	public Book getBook(String sourceName) {
		return this.books.get(sourceName);
	}

	public String getSourcePath(String sourceName) {
		Book book = getBook(sourceName);
		if (book != null) {
			return book.getLocation();
		}
		return null;
	}

	List<Monitors.Monitor> getAllMonitors() {
		return this.monitors;
	}

	protected void bookReady(String source) {
		Book book = getBook(source);
		// Unknown sources are ignored and leave lastModified unchanged.
		if (book != null) {
			book.ready();
			this.lastModified = System.currentTimeMillis();
		}
	}

	/**
	 * Return locales supported by kc_welcome_template.
	 */
	public Collection<Locale> availableLocalesForGenericWelcomePage() {
		Book book = this.books.get("kc_welcome_template");
		if (book == null) {
			return Collections.emptyList();
		}
		return book.availableLocales();
	}

}
