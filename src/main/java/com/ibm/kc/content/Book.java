/*
 * Models one content source rooted at a directory or a .zip/.jar archive. It keeps string
 * attributes, plugins keyed by id, available locales and anchor aliases, and turns relative paths
 * into Source objects. The plugin map stays empty until loadPlugins(Repository) runs, because no
 * constructor fills it. Lookups try a plugin, then doc.zip archives, then plain files, and wrap
 * each result under a "sourceName:path" key. A missing .dita/.html/.htm or .xml/.ditamap page may
 * be swapped for its sibling extension.
 */
package com.ibm.kc.content;

import com.ibm.common.Predef;
import com.ibm.common.collect.Collections3;
import com.ibm.common.collect.Maps;
import com.ibm.common.core.Function;
import com.ibm.common.core.Predicate;
import com.ibm.kc.utils.FileSource;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Plugins;
import com.ibm.kc.utils.Sources.InvalidSource;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.Sources.SourceWrapper;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Book {

	private static final Logger LOG = LoggerFactory.getLogger(Book.class);

	private final File base;
	private final String sourceName;
	private final Map<String, String> attributes;
	/**
	 * Plugin id to plugin, filled only by the loadPlugins methods and read by loadFromPlugin;
	 * plugins() hands out this same map, so changes made by callers are seen by lookups.
	 */
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	/**
	 * Anchor name to an insertion-ordered set of candidate targets, filled by addAnchorTarget; it
	 * is package-visible, so other classes in this package can read or change it directly.
	 */
	final Map<String, Collection<String>> alias = new HashMap<String, Collection<String>>();
	private final long lastModified;
	/**
	 * Either the locales a handler reported, or the folder locales plus the union of every scanned
	 * plugin's locales; availableLocales() returns this live set.
	 */
	private final Set<Locale> locales = new HashSet<Locale>();
	private boolean isReady = false;
	private final Book parent;

	private boolean indexing = false;

	public Book(File base, String name, long lastModified, Map<String, String> attributes, Book parent) {
		this.sourceName = name;
		this.base = base;
		this.attributes = attributes;
		this.lastModified = lastModified;
		this.parent = parent;
	}
	/**
	 * Service-loaded handlers are asked in iteration order, and the first non-null map wins. If
	 * every handler returns null, the base is scanned instead and the result is handed to
	 * persist() on the last handler tried. With no handler at all, the scan runs and nothing is
	 * persisted.
	 */
	void loadPlugins(Repository repo) {
		ServiceLoader<PluginsHandler> loader = ServiceLoader.load(PluginsHandler.class);
		Iterator<PluginsHandler> iter = loader.iterator();
		Set<Locale> loadedLocales = new HashSet<Locale>();
		PluginsHandler pluginsHandler = null;
		Map<String, Plugin> loadedPlugins = null;
		if (iter.hasNext()) {
			do {
				if(iter.hasNext()) {
					pluginsHandler = iter.next();
					// loadedLocales is shared by every handler tried. Locales a handler adds
					// before returning null stay in the set and are kept if a later handler
					// succeeds; the set is dropped if none does.
					loadedPlugins = pluginsHandler.load(repo, this.sourceName, loadedLocales);
					if (null != loadedPlugins) {
						LOG.info("Plugins loaded by handler: {}", pluginsHandler.getClass().getName());
						break;
					}
				} else {
					break;
				}
			} while (true);
		} else {
			LOG.info("Cannot load plugins by PluginsHandler. Cause: PluginsHandler not found.");
		}
		if (null != loadedPlugins) {
			this.plugins.putAll(loadedPlugins);
			this.locales.addAll(loadedLocales);
		} else {
			LOG.info("Start to load plugins from content source for {}", this.sourceName);
			this.loadPlugins(this.base);
			// On a first load this.locales is still empty here, so a top-level directory book
			// collects its folder's locales before the plugin locales are added below.
			handleProdFamilyWelcomeLocales(this);
			for (Plugin plugin : this.plugins.values()) {
				this.locales.addAll(plugin.availableLocales());
			}
			// pluginsHandler is the last handler the loop visited, and its load returned null, so
			// the fresh scan is stored through it.
			if (null != pluginsHandler) {
				pluginsHandler.persist(repo, sourceName, this.plugins, this.locales);
			}
		}

	}

	/**
	 * Case-sensitive suffix match, so "x.JAR" does not count as ".jar".
	 */
	private boolean matchTypes(File f, Set<String> types) {
		String name = f.getName();
		for (String type : types)
			if (name.endsWith(type))
				return true;
		return false;
	}

	/**
	 * Top-level children of base become candidates: every directory, and only those files ending
	 * in .jar or .zip. The "nl" and "META-INF" entries are always skipped. listFiles returns null
	 * when base is not a readable directory, which is why the empty array is supplied as the
	 * alternative.
	 */
	private void loadPlugins(File base) {
		List<File> candidates = new ArrayList<File>();
		for (File file : Predef.or(base.listFiles(), new File[0])) {
			if (!"nl".equals(file.getName()) && !"META-INF".equals(file.getName())) {
				if (file.isFile()) {
					if (!matchTypes(file, Predef.set(".jar", ".zip")))
						continue;
				}
				candidates.add(file);
			}
		}
		Map<String, Collection<File>> mappings = new HashMap<String, Collection<File>>();
		// Afterwards mappings is read as plugin id to the files that make up that plugin.
		Plugins.process(candidates, mappings);

		// Candidates that Plugins.process left unmapped become one-file plugins named after the
		// file.
		loadPlainFolderPlugin(candidates, mappings);

		for (Map.Entry<String, Collection<File>> ent : mappings.entrySet()) {
			String pluginId = ent.getKey();
			Plugin plugin = null;
			// When one id maps to several files, the first creates the plugin and each later one
			// is merged into it in the collection's iteration order.
			for (File f : ent.getValue()) {
				if (plugin == null)
					plugin = Plugin.create(f);
				else
					plugin = plugin.merge(Plugin.create(f));
			}
			LOG.info("Found plugin: {}", pluginId);
			// put replaces any plugin already stored under the same id.
			this.plugins.put(pluginId, plugin);
		}
	}
	/**
	 * Treats every candidate not already claimed by a plugin mapping as a
	 * plain folder plugin, keyed by its file name.
	 */
	private void loadPlainFolderPlugin(List<File> candidates, final Map<String, Collection<File>> mappings) {
		Set<File> pluginFileSet = new HashSet<File>();
		for (Collection<File> files : mappings.values()) {
			pluginFileSet.addAll(files);
		}

		List<File> allFiles = new ArrayList<File>(candidates);
		// removeAll compares with File.equals, which compares paths, so a candidate is dropped
		// only if the same path appears in some mapping.
		allFiles.removeAll(pluginFileSet);

		// A leftover whose name is already a plugin id is also skipped, so putAll below never
		// replaces an existing mapping.
		Collection<File> coll = Collections3.select(allFiles, new Predicate<File>() {

			@Override
			public boolean fit(File file) {
				return !mappings.containsKey(file.getName());
			}
		});

		// Builds a map from each remaining file name to a one-element set holding that file, and
		// merges it into mappings.
		mappings.putAll(Collections3.interleave(Collections3.map(coll, new Function<File, String>() {

			@Override
			public String apply(File file) {
				return file.getName();
			}
		}), Collections3.map(coll, new Function<File, Collection<File>>() {

			@Override
			public Collection<File> apply(File file) {
				return new LinkedHashSet<File>(Arrays.asList(file));
			}

		})));
	}

	public Book(File base, String name, long lastModified) {
		this(base, name, lastModified, (Book) null);
	}

	public Book(File base, String name, long lastModified, Book parent) {
		this(base, name, lastModified, Maps.<String, String> create(), parent);
	}

	public Book(File base, String name, long lastModified, Properties props) {
		this(base, name, lastModified, props, null);
	}

	/**
	 * Every property name, including those from the Properties defaults, is copied. Values are
	 * trimmed, and a null value becomes "", so " yes " is stored as "yes".
	 */
	public Book(File base, String name, long lastModified, Properties props, Book parent) {
		this(base, name, lastModified, parent);
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			value = StringUtils.trimToEmpty(value);
			this.attributes.put(key, value);
		}
	}

	public String getAttribute(String key) {
		return this.attributes.get(key);
	}

	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public String setAttribute(String key, String value) {
		return this.attributes.put(key, value);
	}

	public String removeAttribute(String key) {
		return this.attributes.remove(key);
	}

	/**
	 * Returns InvalidSource when the name is null or normalization gives null, which FilenameUtils
	 * does when "..", for example, climbs above the root. Hybrid fallback is decided from the raw
	 * name's extension.
	 */
	public Source getResource(String fileName) {
		if (fileName == null)
			return InvalidSource.INSTANCE;
		String normalized = FilenameUtils.normalize(fileName, true);
		if (normalized == null)
			return InvalidSource.INSTANCE;
		String adjustedPath = adjustNLPrefix(normalized);
		return getResource(adjustedPath, canFallback(fileName));
	}

	/**
	 * When the path carries a locale, the locale marker is removed and re-applied with
	 * Locales.prefix to everything after the first segment, so the plugin id stays first. A
	 * de-localed path with no slash is returned in its original form.
	 */
	private String adjustNLPrefix(String path) {
		Locale locale = Locales.guess(path);
		if (locale != Locales.NO_LOCALE) {
			String deLocaledPath = Locales.deLocaled(path);
			int pos = deLocaledPath.indexOf('/');
			if (pos >= 0) {
				return deLocaledPath.substring(0, pos + 1) + Locales.prefix(locale, deLocaledPath.substring(pos + 1));
			}
		}
		return path;
	}

	/**
	 * Only these five extensions have a sibling that getResource(String, boolean) may swap in; the
	 * check ignores case.
	 */
	private boolean canFallback(String path) {
		String lcPath = path.toLowerCase();
		return lcPath.endsWith(".html")
				|| lcPath.endsWith(".htm")
				|| lcPath.endsWith(".xml")
				|| lcPath.endsWith(".dita") 
				|| lcPath.endsWith(".ditamap");
	}

	/**
	 * English is tried first with no locale prefix. For locale null the single unprefixed key is
	 * tried. For "en" the order is unprefixed, then "en", then stop. For other locales the order
	 * is the locale itself, then each Locales.fallback result, until it gives null or reaches
	 * English. The first result is kept even when it does not exist, and a later attempt replaces
	 * it only if found.
	 */
	public Source getResource(String fileName, Locale locale) {
		if (fileName == null)
			return InvalidSource.INSTANCE;
		String normalized = FilenameUtils.normalize(fileName, true);
		if (normalized == null)
			return InvalidSource.INSTANCE;
		String deLocaledPath = Locales.deLocaled(normalized);
		int pos = deLocaledPath.indexOf('/');
		Source ans = null;
		Locale tryLocale = locale;
		// Only the language is compared, so en_US also starts with the unprefixed key.
		if (locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
			tryLocale = null;
		}
		boolean fallback = canFallback(fileName);
		//english needs to be able to  fall back to the document root folder
		do {
			String key;
			if (pos < 0) {
				key = Locales.prefix(tryLocale, deLocaledPath);
			} else {
				key = deLocaledPath.substring(0, pos + 1) + Locales.prefix(tryLocale, deLocaledPath.substring(pos + 1));
			}
			if (ans == null) {
				ans = getResource(key, fallback);
				if (ans.exists()) {
					break;
				}
			} else {
				Source candidate = getResource(key, fallback);
				if (candidate.exists()) {
					ans = candidate;
					break;
				}
			}
			if (tryLocale == null) {
				tryLocale = locale;
			} else if (tryLocale != null && !Locale.ENGLISH.equals(tryLocale)) {
				tryLocale = Locales.fallback(tryLocale);
			} else {
				tryLocale = null;
			}
		} while (tryLocale != null);
		return ans;
	}

	/**
	 * Lookup order is plugin, then doc.zip under base, then files or archives under base. The
	 * result is wrapped under "sourceName:fileName". If the found key's locale differs from the
	 * requested one, the locale prefix in that name is swapped to match.
	 */
	private Source getResource(String fileName, boolean allowHybridFallback) {
		Source ans = loadFromPlugin(fileName);		
		if (!ans.exists()) {
			ans = loadFromDocZip(base, fileName);
		}
		if (!ans.exists()) {
			ans = loadFromFile(fileName);
		}
		Locale keyLocale = Locales.guess(ans.getKey());
		Locale origLocale = Locales.guess(fileName);
		if (keyLocale.equals(origLocale)) {
			ans = SourceWrapper.wrap(ans, sourceName + ":" + fileName);
		} else { // fallback
			String replacedName = fileName.replace(Locales.prefix(origLocale, ""), Locales.prefix(keyLocale, ""));
			ans = SourceWrapper.wrap(ans, sourceName + ":" + replacedName);
		}
		if (!ans.exists()) {
			Source src = null;

			// Sibling order: .dita tries .html then .htm; .html/.htm try .dita; .xml tries
			// .ditamap; .ditamap tries .xml. The wrapper key ends with fileName's extension, which
			// is why it is tested here.
			if (allowHybridFallback) {// try allow-hybrid

					if (ans.getKey().toLowerCase().endsWith(".dita")) {
						src = fallback(fileName, ".html");
						if (src.exists()) {
							ans = src;
						} else {
							src = fallback(fileName, ".htm");
						}
					} else if (ans.getKey().toLowerCase().endsWith(".html") || ans.getKey().toLowerCase().endsWith(".htm")) {
						src = fallback(fileName, ".dita");
					} else if (ans.getKey().toLowerCase().endsWith(".xml")) {
						src = fallback(fileName, ".ditamap");
					}else if (ans.getKey().toLowerCase().endsWith(".ditamap")) {
						src = fallback(fileName, ".xml");
					}
				
			}

			if (src != null && src.exists()) {
				ans = src;
			}else if (!ans.getKey().endsWith("ehstoc")) {
				ans = InvalidSource.INSTANCE;
			}
		}
		// A wrapper around InvalidSource.INSTANCE is returned unwrapped, so callers can compare
		// against that instance.
		if (ans instanceof SourceWrapper) {
			Source unwrapped = ((SourceWrapper) ans).unwrap();
			if (unwrapped.equals(InvalidSource.INSTANCE)) {
				ans = unwrapped;
			}
		}
		return ans;
	}

	/**
	 * The first path segment is the plugin id. A path with no slash, or one starting with "/",
	 * returns InvalidSource, as does a path under "nl".
	 */
	private Source loadFromPlugin(String fileName) {
		Source ans = InvalidSource.INSTANCE;
		int slashIndex = fileName.indexOf('/');
		// do not handle the "/" case
		if (slashIndex > 0) {
			String pluginId = fileName.substring(0, slashIndex);
			// ignore the possible conflict between a plugin named "nl" and
			// national language folder
			if (!"nl".equals(pluginId)) {
				String path = fileName.substring(slashIndex + 1, fileName.length());
				Plugin plugin = plugins.get(pluginId);
				if (plugin != null)
					ans = plugin.getResource(path);
			}
		}
		return ans;
	}

	/**
	 * In a directory base, "a.zip!x/y.html" opens entry "x/y.html" inside base/a.zip. A missing
	 * localized file is retried in the Locales.prefix form, then in doc.zip under that locale's
	 * prefix folder. A directory never counts as a resource. A .zip/.jar base is read as an
	 * archive, and any other base gives InvalidSource.
	 */
	private Source loadFromFile(String fileName) {
		Source ans = InvalidSource.INSTANCE;
		if (base.isDirectory()) {
			int pos = fileName.indexOf('!');
			if (pos > 0) {
				File zip = new File(base, fileName.substring(0, pos));
				ans = ZipSource.create(zip, fileName.substring(pos + 1));
			} else {
				File file = new File(base, fileName);
				if (!file.exists()) {
					Locale locale = Locales.guess(fileName);
					if (locale != Locales.NO_LOCALE) {
						String otherName = Locales.prefix(locale, Locales.deLocaled(fileName));
						file = new File(base, otherName);
						if (!file.exists()) {
							Source docSource = loadFromDocZip(new File(base, Locales.prefix(locale, "")), Locales.deLocaled(fileName));
							if (docSource.exists() ){
								return docSource;
							}else{
								return InvalidSource.INSTANCE;
							}
						}
					}
				}

				if (file.isDirectory()) {
					ans = InvalidSource.INSTANCE;
				} else {
					ans = FileSource.create(file, fileName);
				}
			}
		} else if (base.isFile()) {
			if ((base.getName().endsWith(".zip") || base.getName().endsWith(".jar"))) {
				ans = ZipSource.create(base, fileName);
			}
		}
		return ans;
	}

	/**
	 * Each level tries base/doc.zip with the whole remaining path, then moves one folder down. For
	 * "a/b/c.html" it tries base/doc.zip with "a/b/c.html", then base/a/doc.zip with "b/c.html",
	 * then base/a/b/doc.zip with "c.html". It stops when no slash remains or the folder does not
	 * exist.
	 */
	private Source loadFromDocZip(File base, String fileName) {
		Source ans = InvalidSource.INSTANCE;
		if (base.isDirectory()) {
			File docZip = new File(base, "doc.zip");
			if (docZip.exists()) {
				ans = ZipSource.create(docZip, fileName);
				ans = SourceWrapper.wrap(ans, fileName);
			}
			if (!ans.exists()) {
				int index = fileName.indexOf("/");
				if (index != -1) {
					String subBase = fileName.substring(0, index);
					String subFileName = fileName.substring(index + 1);
					if (subFileName != null) {
						subFileName = subFileName.trim();
					}
					ans = loadFromDocZip(new File(base.getPath() + "/" + subBase), subFileName);
				}
			}
		}
		ans = SourceWrapper.wrap(ans, fileName);
		return ans;
	}

	/**
	 * Replaces the text after the last dot, so "t.dita" becomes "t.html". It passes false, so the
	 * sibling lookup never starts another swap.
	 */
	private Source fallback(String fileName, String toType) {
		int pos = fileName.lastIndexOf('.');
		assert pos > 0;
		return getResource(fileName.substring(0, pos) + toType, false);
	}

	/**
	 * Returns a new list of the plugin ids in HashMap order, which is unspecified.
	 */
	public List<String> sources() {
		List<String> ans = new ArrayList<String>();
		ans.addAll(this.plugins.keySet());
		return ans;
	}

	public String getLocation() {
		// Backslashes become forward slashes, giving the same form on every platform.
		return base.getAbsolutePath().replace('\\', '/');
	}

	public boolean isPrivate() {
		// The match is exact and case-sensitive; values loaded from Properties were trimmed first.
		return "yes".equals(attributes.get("private"));
	}

	/**
	 * Targets per anchor keep insertion order and ignore duplicates.
	 */
	public void addAnchorTarget(String candidate, String anchor) {
		Collection<String> targets = alias.get(anchor);
		if (targets != null) {
			targets.add(candidate);
		} else {
			targets = new LinkedHashSet<String>();
			targets.add(candidate);
			alias.put(anchor, targets);
		}
	}

	public Collection<String> getTargetsForAnchor(String anchor) {
		Collection<String> ans = alias.get(anchor);
		// Returns the live stored set, or an immutable empty list when the anchor is unknown.
		return ans != null ? ans : Collections.<String> emptyList();
	}

	public long lastModified() {
		return lastModified;
	}

	public Collection<Locale> availableLocales() {
		return locales;
	}

	Collection<Locale> availableLocales(String pluginId) {
		Plugin plugin = plugins.get(pluginId);
		return plugin != null ? plugin.availableLocales() : Collections.<Locale> emptyList();
	}

	public boolean isReady() {
		return this.isReady;
	}

	void ready() {
		this.isReady = true;
	}

	public Book parent() {
		return this.parent;
	}

	public Map<String, Plugin> plugins() {
		return this.plugins;
	}

	public String sourceName() {
		return this.sourceName;
	}
	
	protected static void handleProdFamilyWelcomeLocales(Book book) {
		// Only a top-level folder book without locales of its own collects them from its folder
		if (book.locales.isEmpty() && book.base.isDirectory() && book.parent == null) {
			book.locales.addAll(FolderPlugin.collectLocales(book.base));
		}
	}
	public boolean isIndexing() {
		return indexing;
	}
	public void setIndexing(boolean indexing) {
		this.indexing = indexing;
	}
}
