/*
 * Represents one content source rooted at a folder or a .zip/.jar file, with its attributes, the
 * plugins found in it keyed by id, anchor aliases and available locales. loadPlugins fills the
 * plugin map and locale set, either from a PluginsHandler service or by scanning the base folder,
 * so plugin content is only found after it has run. getResource resolves a path by trying the
 * matching plugin, then doc.zip archives, then the plain file or archive. It wraps the result
 * under the key "sourceName:path". For page types, a missing page falls back to a sibling with
 * another extension. The Locale overload repeats this along a locale fallback chain.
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
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.Sources.Source;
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
import java.util.Map.Entry;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Book {
	private static final Logger LOG = LoggerFactory.getLogger(Book.class);
	private final File base;
	private final String sourceName;
	private final Map<String, String> attributes;
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	final Map<String, Collection<String>> alias = new HashMap<String, Collection<String>>();
	private final long lastModified;
	private final Set<Locale> locales = new HashSet<Locale>();
	private boolean isReady = false; 
	private final Book parent;
	private boolean indexing=false;

	/**
	 * Create a book instance, load plug-ins of current book and assign correct plug-in to correct book.
	 * @param repo
	 */
	void loadPlugins(final Repository repo) {
		// Handlers are asked in ServiceLoader order until one returns a non-null map. When every
		// handler returns null, pluginsHandler is left holding the last one asked, which is the
		// one that later gets the scanned result.
		final Iterator<PluginsHandler> iter =ServiceLoader.load(PluginsHandler.class).iterator();
		final Set<Locale> loc = new HashSet<Locale>();
		PluginsHandler pluginsHandler = null;
		Map<String, Plugin> plgs = null;
		if (iter.hasNext()) {
			do {
				if (!iter.hasNext()){
					break;
				}
				pluginsHandler = iter.next();
				// loc is filled by the handler and only copied into locales when that handler's
				// map is used.
				plgs = pluginsHandler.load(repo, sourceName, loc);
				if (plgs != null) {
					LOG.info("Plugins loaded by handler: {}" , pluginsHandler.getClass().getName() );
				}
			} while (plgs == null);
		} else {
			LOG.info("Cannot load plugins by PluginsHandler. Cause: PluginsHandler not found.");
		}
		if (plgs != null) {
			plugins.putAll(plgs);
			locales.addAll(loc);
		} else {
			LOG.info("Start to load plugins from content source for {}", sourceName);
			loadPlugins(base);
			locales.addAll(FolderPlugin.collectLocales(base));
			for (Plugin plugin : plugins.values()) {
				locales.addAll(plugin.availableLocales());
			}
			// Only reached after a scan. The scanned plugins and locales are handed back to the
			// last handler so it has them for later loads.
			if (pluginsHandler != null) {
				pluginsHandler.persist(repo, sourceName, plugins, locales);
			}
		}

	}

	/**
	 * Plain case-sensitive suffix test, so "doc.ZIP" does not match ".zip".
	 */
	private boolean matchTypes(File f, Set<String> types) {
		final String name  = f.getName();
		for (String type: types) {
			if (name.endsWith(type)) {
				return true;
			}
		}
		return false;
	}

	private void loadPlugins(final File base) {
		final List<File> candidates = new ArrayList<File>();

		// listFiles gives null when base is not a readable directory, hence the empty-array
		// default.
		for (File file : Predef.or(base.listFiles(), new File[0])) {
			// "nl" and META-INF folders are never plugin candidates. Directories are kept, and
			// plain files only when they end in .jar or .zip.
			if ("nl".equals(file.getName()) ||
					"META-INF".equals(file.getName())){
				continue;
			}

			if (file.isFile() && !matchTypes(file, Predef.set(".jar", ".zip"))) {
				continue;
			}
			candidates.add(file);
		}

		final Map<String, Collection<File>> mappings = new HashMap<String, Collection<File>>();

		Plugins.process(candidates, mappings);

		// Candidates that Plugins.process did not put into any mapping are added next as plugins
		// of their own.
		loadPlainFolderPlugin(candidates, mappings);

		// One id can map to several files. The first file creates the plugin and each later one is
		// merged into it, so with [a.jar, a-folder] the result is
		// create(a.jar).merge(create(a-folder)).
		for (final Entry<String, Collection<File>> ent: mappings.entrySet()) {
			final String pluginId = ent.getKey();
			Plugin plugin = null;
			for (final File f: ent.getValue()) {
				if (plugin == null) {
					plugin = Plugin.create(f);
				} else {
					plugin = plugin.merge(Plugin.create(f));
				}
			}
			LOG.info("Found plugin: {}" , pluginId );
			plugins.put(pluginId, plugin);
		}
	}

	/**
	 * folder like <plugin-id>/<files>
	 * @param candidates
	 * @param mappings
	 */
	private void loadPlainFolderPlugin(final List<File> candidates, final Map<String, Collection<File>> mappings) {
		// Collects every file already claimed by some plugin id so it is not registered a second
		// time.
		final Set<File> pluginFileSet = new HashSet<File>();
		for (final Collection<File> files : mappings.values()) {
			pluginFileSet.addAll(files);
		}
		final List<File> allFiles = new ArrayList<File>(candidates);
		allFiles.removeAll(pluginFileSet);
		// A remaining candidate is skipped when its name is already used as a plugin id.
		final Collection<File> coll = Collections3.select(allFiles, new Predicate<File>(){
			@Override
			public boolean fit(File file) {
				return !mappings.containsKey(file.getName());
			}
		});

		// Each leftover candidate becomes its own plugin whose id is its file name, extension
		// included. Its file set holds just that file, so folder "com.x.doc" gives id "com.x.doc"
		// → {folder}.
		mappings.putAll(Collections3.interleave(
				Collections3.map(coll, new Function<File, String>(){
					@Override
					public String apply(File file) {
						return file.getName();
					}
				}),
				Collections3.map(coll, new Function<File, Collection<File>>(){
					@Override
					public Collection<File> apply(File file) {
						return new LinkedHashSet<File>(Arrays.asList(file));
					}
				})
				));
	}

	/**
	 * Create a book with timestamp.
	 * @param base
	 * @param name
	 * @param lastModified
	 */
	public Book(File base, String name, long lastModified){
		this(base, name, lastModified, (Book)null);
	}

	/**
	 * Create a sub book. 
	 * @param base
	 * @param name
	 * @param lastModified last modified time of book, 
	 * @param parent parent book that has sub books.
	 */
	public Book(File base, String name, long lastModified, Book parent) {
		this(base, name, lastModified, Maps.<String, String>create(), parent);
	}
	
	/**
	 * The attribute map is stored as given, so setAttribute and removeAttribute change the
	 * caller's map.
	 */
	public Book(File base, String name, long lastModified, Map<String, String> attributes, Book parent) {
		sourceName=name;
		this.base = base;
		this.attributes = attributes;
		this.lastModified = lastModified;
		this.parent = parent;
	}

	/**
	 * Create a book with a set of extra attributes.
	 * @param base
	 * @param name
	 * @param lastModified
	 * @param props
	 */
	public Book(File base, String name, long lastModified, Properties props){
		this(base, name, lastModified, props, null);
	}

	public Book(File base, String name, long lastModified, Properties props, Book parent){
		this(base, name, lastModified, parent);
		// propertyNames also lists keys from the Properties defaults. A key that is not a String
		// fails the cast.
		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			attributes.put(key, props.getProperty(key));
		}
	}

	/**
	 * Lookup an attribute associated to this book.
	 * @param key
	 * @return
	 */
	public String getAttribute(String key){
		return attributes.get(key);
	}

	/**
	 * Set an attribute to this book instance.
	 * @param key
	 * @param value
	 * @return old value.
	 */
	public String setAttribute(String key, String value){
		return attributes.put(key, value);
	}

	public String removeAttribute(String key){
		return attributes.remove(key);
	}

	/**
	 * Get a resource from book or plugins.
	 * Default order is: plugins/doc.zip/file system
	 * @param fileName
	 * @return
	 */
	public Source getResource(String fileName){
		if (fileName==null){
			return Sources.InvalidSource.INSTANCE;
		}
		// normalize also turns backslashes into '/'. It returns null for a path that climbs above
		// its root, such as "../x", which yields an invalid source.
		String normalized = FilenameUtils.normalize(fileName, true);
		if (normalized==null){
			return Sources.InvalidSource.INSTANCE;
		}
		String adjustedPath = adjustNLPrefix(normalized);
		// Fallback eligibility is judged on the raw request, not on the adjusted path.
		return getResource(adjustedPath, canFallback(fileName));
	}

	/**
	 * Moves a locale prefix below the first path segment, so the plugin id stays first and
	 * loadFromPlugin can still match it. Paths with no locale or no '/' come back unchanged.
	 */
	private String adjustNLPrefix(String path) {
		final Locale locale = Locales.guess(path);
		if (locale != Locales.NO_LOCALE) {
			String deLocaledPath = Locales.deLocaled(path);
			int pos = deLocaledPath.indexOf('/');
			if (pos >=0){
				return deLocaledPath.substring(0, pos+1) + Locales.prefix(locale, deLocaledPath.substring(pos+1));
			}
		}
		return path;
	}

	private boolean canFallback(String path) {
		final String lcPath = path.toLowerCase();
		// Case-insensitive; .ditamap is not listed, so a .ditamap request never falls back.
		return  lcPath.endsWith(".html") || lcPath.endsWith(".htm") || lcPath.endsWith(".xml")
				|| lcPath.endsWith(".dita");
	}

	public Source getResource(String fileName, Locale locale){
		if (fileName==null){
			return Sources.InvalidSource.INSTANCE;
		}
		String normalized = FilenameUtils.normalize(fileName, true);
		if (normalized==null){
			return Sources.InvalidSource.INSTANCE;
		}
		// The locale already in the path is dropped and replaced in turn by each locale of the
		// fallback chain.
		String deLocaledPath = Locales.deLocaled(normalized);
		final int pos = deLocaledPath.indexOf('/');
		Sources.Source ans = null;
		Locale tryLocale = locale;
		boolean fallback = canFallback(fileName);
		// Tries the given locale, then each Locales.fallback result until it returns null. The
		// first attempt is kept even when missing and returned at once when found. A later attempt
		// replaces it only when found, so a total miss returns the requested-locale source with
		// its key.
		do {
			String key =pos<0?Locales.prefix(tryLocale, deLocaledPath):
				deLocaledPath.substring(0, pos+1) + Locales.prefix(tryLocale, deLocaledPath.substring(pos+1));
			if (ans==null){
				ans = getResource(key, fallback);
				if (ans.exists()){
					return ans;
				}
			} else {
				Sources.Source candidate = getResource(key, fallback);
				if (candidate.exists()) {
					ans = candidate;
					break;
				}
			}
			tryLocale = Locales.fallback(tryLocale);
		} while (tryLocale != null) ;

		return ans;
	}

	private Sources.Source getResource(final String fileName, final boolean allowHybridFallback){

		// Lookup order is plugin, then doc.zip, then the folder or archive itself; each step runs
		// only if the previous one found nothing.
		Sources.Source ans = loadFromPlugin(fileName);
		if (!ans.exists()){
			ans = loadFromDocZip(base, fileName);
		}
		if (!ans.exists()){
			ans = loadFromFile(fileName);
		}
		Locale keyLocale = Locales.guess(ans.getKey());
		Locale origLocale = Locales.guess(fileName);
		//has qualifier nl path
		if (keyLocale.equals(origLocale)) {
			ans = Sources.SourceWrapper.wrap(ans, sourceName + ":" + fileName);
		} else {
			//has no qualifier nl path
			String replacedName = fileName.replace(Locales.prefix(origLocale, ""), Locales.prefix(keyLocale, ""));
			ans = Sources.SourceWrapper.wrap(ans, sourceName + ":" + replacedName);
		}

		//
		// Can fallback hybrid pages.
		//
		if (!ans.exists() && allowHybridFallback) {
			if (ans.getKey().toLowerCase().endsWith(".dita")) {
				Source src = fallback(fileName, ".html");
				if (src.exists()) {
					ans = src;
				} else {
					src = fallback(fileName, ".htm");
					if (src.exists()) {
						ans = src;
					}
				}
			} else if (ans.getKey().toLowerCase().endsWith(".html") || ans.getKey().toLowerCase().endsWith(".htm")){
				Source src = fallback(fileName, ".dita");
				if (src.exists()) {
					ans = src;
				} 
			}else if (ans.getKey().toLowerCase().endsWith(".xml")){
				Source src = fallback(fileName, ".ditamap");
				if (src.exists()) {
					ans = src;
				}
			}
		}
		return ans;
	}

	// for localized plug-in page
	private Sources.Source loadFromPlugin(final String fileName) {
		// slashIndex > 0 treats the first segment as a plugin id and excludes paths starting with
		// '/'. For example, "com.x/a/b.html" asks plugin com.x for "a/b.html".
		final int slashIndex = fileName.indexOf('/');
		if (slashIndex > 0){
			final String pluginId = fileName.substring(0, slashIndex);
			if (!"nl".equals(pluginId)){
				final String path = fileName.substring(slashIndex+1, fileName.length());
				final Plugin plugin = plugins.get(pluginId);
				if (plugin != null) {
					return plugin.getResource(path);
				}
			}
		}
		return Sources.InvalidSource.INSTANCE;
	}

	// load page from the book folder or archive, ex. localized page.
	private Sources.Source loadFromFile(final String fileName) {
		if (base.isDirectory()) {
			// '!' splits archive from entry, so "docs/a.zip!x/y.html" reads entry x/y.html of
			// base/docs/a.zip. A leading '!' is not treated this way.
			final int pos = fileName.indexOf('!');
			if (pos > 0) {
				// zip file
				File zip = new File(base, fileName.substring(0, pos));
				return ZipSource.create(zip, fileName.substring(pos+1));
			} else {
				File file = new File(base, fileName);
				if (!file.exists()) {
					// If the exact file is missing, the locale prefix is rebuilt in front of the
					// de-localed path and that name is tried. The source still reports the
					// requested name.
					final Locale locale = Locales.guess(fileName);
					if (locale != Locales.NO_LOCALE){
						final String otherName = Locales.prefix(locale, Locales.deLocaled(fileName));
						file = new File(base, otherName);
					}
				}
				return FileSource.create(file, fileName);
			}
		}else if (base.isFile() && (base.getName().endsWith(".zip") || base.getName().endsWith(".jar"))){
			return ZipSource.create(base, fileName);
		}
		return Sources.InvalidSource.INSTANCE;
	}
	
	// load page from doc.zip in the book folder or its sub folders.
	private Sources.Source loadFromDocZip(File base, final String fileName){
		Sources.Source ans = Sources.InvalidSource.INSTANCE;
		// First tries base/doc.zip with the full path. On a miss it drops the first segment and
		// repeats one folder down. For example, "a/b/c.html" tries base/doc.zip, then
		// base/a/doc.zip for "b/c.html", then base/a/b/doc.zip for "c.html". It stops when no '/'
		// remains or the folder is not a directory.
		if (base.isDirectory()){
			final File docZip = new File(base, "doc.zip");
			if (docZip.exists()){
				ans = ZipSource.create(docZip, fileName);
				ans = Sources.SourceWrapper.wrap(ans, fileName);
			}
			if (!ans.exists()){
				int index = fileName.indexOf("/");
				if(index != -1){
					String subBase = fileName.substring(0, index);
					String subFileName = fileName.substring(index+1);
					if(subFileName != null){
						subFileName = subFileName.trim();
					}
					ans = loadFromDocZip(new File(base.getPath()+"/"+subBase), subFileName);
				}
			}
		}
		ans = Sources.SourceWrapper.wrap(ans, fileName);
		return ans;
	}

	/**
	 * Replaces everything after the last '.' with toType. The assert only runs with assertions
	 * enabled.
	 */
	private Source fallback(String fileName, String toType) {
		final int pos = fileName.lastIndexOf('.');
		assert pos > 0;
		return getResource(fileName.substring(0, pos) + toType, false);
	}

	public List<String> sources() {
		// A new list of plugin ids, in HashMap order, so the order is not stable.
		List<String> ans = new ArrayList<String>();
		ans.addAll(plugins.keySet());
		return ans;
	}

	public String getLocation() {
		// Backslashes are turned into '/' so the location looks the same on every platform.
		return base.getAbsolutePath().replace('\\','/');
	}

	public boolean isPrivate(){
		// Only the exact, case-sensitive value "yes" makes a book private.
		return "yes".equals(attributes.get("private"));
	}

	/**
	 * Targets per anchor are kept in a LinkedHashSet, so a repeated candidate is stored once and
	 * insertion order is kept.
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
		// Returns the live set when one exists; otherwise an immutable empty list.
		return ans!=null? ans: Collections.<String>emptyList();
	}

	public long lastModified() {
		return lastModified;
	}

	public Collection<Locale> availableLocales() {
		// Returns the live set that loadPlugins fills, not a copy.
		return locales;
	}

	Collection<Locale> availableLocales(String pluginId){
		Plugin plugin = plugins.get(pluginId);
		return plugin != null ?plugin.availableLocales(): Collections.<Locale>emptyList();
	}

	public boolean isReady() {
		return isReady;
	}

	/**
	 * Called by ContentUpdater.add when no BookReadyReader is registered, even when the install
	 * failed.
	 */
	void ready() {
		isReady = true;
	}

	public Book parent() {
		return parent;
	}

	public Map<String, Plugin> plugins() {
		return plugins;
	}

	public String sourceName() {
		return sourceName;
	}
	public boolean isIndexing() {
		return indexing;
	}

	public void setIndexing(boolean indexing) {
		this.indexing = indexing;
	}

}
