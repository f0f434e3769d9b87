/*
 * Caches values under string keys at two levels: a per-instance in-memory map that keeps the 100
 * most recently used lists, and files under one shared root folder. Keys have each '/' replaced by
 * '%', and obtainCacheFile puts each file in a subfolder named from the key's leading word. Lists
 * of T are stored as JSON arrays. On a memory miss or a stale file they are regenerated from the
 * Provider given to the constructor. Properties, maps and collections use their own file suffixes,
 * with maps and collections in Java serialization. Freshness is a file's modification time
 * compared with the caller's timestamp, and a static read-only switch turns writes into no-ops.
 */
package com.ibm.kc.utils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ibm.common.Predef;
import com.ibm.common.core.Provider;
import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is a simple disk cache implementation, it supports two L1 local cache
 * layers, a L1 in-memory volatile layer (implemented by LRU map) and a L1 local
 * file system layer, plus a L2 cache layer which is provided by its internal
 * abstract provider {@link #impl}.
 * 
 * It supports both {@link List} value type and {@link String} value type.
 */
public class DiskCache<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DiskCache.class);

    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * Upper bound of the in-memory layer. removeEldestEntry drops the least recently used list
     * once a put makes the size 101.
     */
    private static final int MAX_CAPACITY = 100;

    /**
     * Shared by all instances for the per-element JSON conversion in getAsList and put.
     */
    private static final Gson gson = new Gson();

    private static final String ENCODING = "UTF-8";
    private static final String PROP_POSTFIX = ".properties";
    private static final String SLASH = "/";
    /**
     * Replaces every '/' in a key so that a key maps to one file name instead of nested folders.
     * removeSource also splits on it to find a key's product part.
     */
    private static final String SEPARATOR = "%";
    public static final String MAP_POSTFIX = ".mapping";
    public static final String COLLECTION_POSTFIX = ".collection";

    // require a ending dot as delimiter if digits presence
    static final String PATTERN_MAPPING_CACHE = "(\\.[\\D].*)?\\" + MAP_POSTFIX;
    /**
     * Captures a leading run of word characters, '_' or '-', followed by digits and dots, as the
     * subfolder name. For example, "abc.idx0" captures "abc.", which obtainCacheFile trims to
     * "abc".
     */
    static final String PATTERN_SOURCE_FOLDER = "([\\w_-]+[\\d\\.]*).*";
    
    // setup once only
    private static File DISKCACHE_ROOT = null; 
    /**
     * Process-wide flag set through setReadyOnly. While it is true, the put, remove, removeSource,
     * reset, touchAsMap and persist methods return without touching memory or disk, and
     * obtainCacheFile creates no folders.
     */
    private static boolean isReadOnly = false;
    
    /**
     * Tries to create the folder when it is missing, and returns true only if it then exists and
     * is writable.
     */
    private static synchronized boolean isWriteable(File f){
    	return (f.exists() || f.mkdirs() ) && f.canWrite();
    }

    /**
     * Orders file access within this instance only: readers share it, while put, remove and
     * persist take it exclusively. Other instances working on the same files have their own locks.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * May be null; getAsList then serves only lists that already have a fresh file or memory
     * entry.
     */
    private final Provider<List<T>> impl;
    /**
     * The map is access-ordered, so get moves an entry to the end and the eldest entry is the
     * least recently used. The synchronized wrapper is needed because even get reorders the map.
     */
    private final Map<String, List<T>> CACHE = Collections.synchronizedMap(new LinkedHashMap<String, List<T>>(MAX_CAPACITY, DEFAULT_LOAD_FACTOR, true) {

	private static final long serialVersionUID = 4102806656424129561L;

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, List<T>> eldest) {
	    return size() > MAX_CAPACITY;
	}
    });

    /**
     * Builds a cache with no provider, enough for the map, collection, properties and stream
     * methods, which never call it.
     */
    public DiskCache() {
	this(null);
    }

    public DiskCache(Provider<List<T>> impl) {
	this.impl = impl;
    }

    /**
     * @return the diskcache root folder.
     */
    public static File getDiskCacheRoot() {
	// The root is resolved lazily on first use and then reused for the life of the process by
	// every instance.
	if (DISKCACHE_ROOT == null) {
	    String path = KCConfig.get(KCProperties.DISK_CACHE_PATH);
	    if(Strings.isBlank(path))
		path = KCProperties.DISK_CACHE_PATH.DEFAULT;
	    File f = new File(path);
	    // A relative configured path is taken under the user's home directory, so "cache" becomes
	    // "<home>/cache".
	    if(!f.isAbsolute()){
		f = new File(FileUtils.getUserDirectory(), path);
	    }
	    // An existing path is accepted as it is. Otherwise creation is tried, and on failure the
	    // default path under the home directory is used without a further check.
	    if(f.exists() || isWriteable(f)){
		DISKCACHE_ROOT = f;
	    }else{
		LOG.error("DISKCACHE_ROOT is not writeable: {}", f.getAbsolutePath());
		DISKCACHE_ROOT = new File(FileUtils.getUserDirectory(), KCProperties.DISK_CACHE_PATH.DEFAULT);
	    }
	    LOG.info("Setting diskcache path: {}",DISKCACHE_ROOT);
	}
	return DISKCACHE_ROOT;
    }

    /**
     * Resolves the file for a key whose '/' characters are already replaced. A blank name yields
     * the root itself, which removeSource and reset rely on.
     */
    static File obtainCacheFile(String name) {
	File root = getDiskCacheRoot();
	if (Strings.isBlank(name))
	    return root;

	File parent = root;
	Pattern pattern = Pattern.compile(PATTERN_SOURCE_FOLDER);
	Matcher matcher = pattern.matcher(name);
	// For example, "prod1.2%topic" captures "prod1.2", so the file becomes
	// root/prod1.2/prod1.2%topic. A name such as "abc" captures itself and stays directly under
	// root.
	if(matcher.matches() && matcher.groupCount() == 1){
	    String source = matcher.group(1);
	    if(source.endsWith(".")){
		source = source.substring(0, source.length() - 1);
	    }
	    if(!source.equals(name)){
		parent = new File(root, source);
		if(!parent.exists()){
		    // In read-only mode the folder is not created, so the returned file can point into a
		    // missing folder.
		    if(!DiskCache.isReadyOnly()){
			parent.mkdirs();
		    }
		}
	    }
	}
	    
	return new File(parent, name);
    }

    private OutputStream compress(OutputStream out) throws IOException {
	// The compaction flag is read on every call, so files must be read under the same setting they
	// were written with. The gzip streams use an 8192-byte buffer.
	if (out != null && KCConfig.getAsBoolean(KCProperties.DISK_CACHE_COMPACT))
	    return new GZIPOutputStream(out, 8192);
	return out;
    }

    private InputStream decompress(InputStream in) throws IOException {
	if (in != null && KCConfig.getAsBoolean(KCProperties.DISK_CACHE_COMPACT))
	    return new GZIPInputStream(in, 8192);
	return in;
    }

    /**
     * Read and write cache with key, prodcut level cache.
     * 
     * @param key
     * @param timestamp
     * @param clazz
     * @return the given {@link List} value.
     */
    public List<T> getAsList(String key, long timestamp, Class<T> clazz) {
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	final File cacheFile = obtainCacheFile(alteredKey);
	List<T> result, list;
	JsonReader reader = null;
	list = new ArrayList<T>();
	try {
	    rwLock.readLock().lock();
	    // A memory entry is used only while its file, or the key's .properties file, is newer than
	    // the caller's timestamp. getCacheTimestamp returns -1 when neither file exists, so a
	    // deleted file forces a reload.
	    if (CACHE.get(alteredKey) != null && getCacheTimestamp(alteredKey) > timestamp) {
		LOG.debug("Cache hit in memory: {}", alteredKey);
		return CACHE.get(alteredKey);
	    }
	    LOG.debug("Cache miss in memory: {}", alteredKey);

	    // A stale, missing or directory path falls through to regeneration from the provider.
	    if (cacheFile.exists() && !cacheFile.isDirectory() && getCacheTimestamp(alteredKey) > timestamp) {
		LOG.debug("Loading cache from: {}", cacheFile.getAbsolutePath());
		reader = new JsonReader(new InputStreamReader(Predef.buffer(decompress(
			new FileInputStream(cacheFile))), ENCODING));
		reader.beginArray();
		while (reader.hasNext()) {
		    T t = gson.fromJson(reader, clazz);
		    list.add(t);
		}
		reader.endArray();
		// ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is released before
		// the write lock is taken. It is taken again before the write lock is released, which
		// keeps the unlock in finally balanced.
		rwLock.readLock().unlock();
		rwLock.writeLock().lock();
		try {
		    CACHE.put(alteredKey, list);
		} finally {
		    rwLock.readLock().lock();
		    rwLock.writeLock().unlock();
		}
		result = list;
	    } else {
		LOG.debug("Generating cache...");
		if (impl != null) {
		    list = impl.get();
		    // These early returns still pass through finally, which releases the read lock.
		    if(list == null) return Collections.emptyList();
		} else {
		    LOG.debug("No provider available. Cannot be resolved.");
		    return Collections.emptyList();
		}
		rwLock.readLock().unlock();
		rwLock.writeLock().lock();
		try {
		    LOG.debug("Persist cache to diskcache file: {}", cacheFile.getAbsolutePath());
		    // put stores the list in memory and on disk. In read-only mode it does nothing, yet
		    // the generated list is still returned.
		    put(alteredKey, list, clazz);
		    result = list;
		} finally {
		    rwLock.readLock().lock();
		    rwLock.writeLock().unlock();
		}
	    }
	    return result;
	} catch (IOException e) {
	    LOG.error("Fail to read from diskcache file: {}", cacheFile.getAbsolutePath(), e);
	} finally {
	    IOUtils.closeQuietly(reader);
	    rwLock.readLock().unlock();
	}

	// Reached only when reading or parsing the file threw an IOException.
	return Collections.emptyList();
    }

    /**
     * Read cache as stream.
     * 
     * @param key
     * @param timestamp
     * @return
     */
    public InputStream getAsStream(String key, long timestamp) {
	// Returns an open stream that the caller must close, or null when no file newer than timestamp
	// exists or opening fails. The read lock covers only the opening, not the caller's later
	// reads.
	InputStream in = null;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey);

	if (cacheFile.exists() && !cacheFile.isDirectory() && getCacheTimestamp(alteredKey) > timestamp) {
	    try {
		rwLock.readLock().lock();
		in = Predef.buffer(decompress(new FileInputStream(cacheFile)));
	    } catch (IOException e) {
		LOG.error("Fail to read from diskcache file: {}", cacheFile.getAbsolutePath(), e);
	    } finally {
		rwLock.readLock().unlock();
	    }
	}

	return in;
    }

    /**
     * Put the {@link List} value into the cache.
     * 
     * @param key
     * @param values
     * @param clazz
     */
    public void put(String key, List<T> values, Class<T> clazz) {
	if (isReadyOnly())
	    return;
	JsonWriter writer = null;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File f = obtainCacheFile(alteredKey);
	rwLock.writeLock().lock();

	try {
	    // Memory is updated first, so an I/O error below leaves the list in memory while the file
	    // may be missing or partly written.
	    CACHE.put(alteredKey, values);
	    writer = new JsonWriter(new OutputStreamWriter(compress(Predef.buffer(new FileOutputStream(f))), ENCODING));
	    writer.beginArray();
	    // Each element is written with clazz as its declared type, matching how getAsList reads it
	    // back.
	    for (T t : values) {
		gson.toJson(t, clazz, writer);
	    }

	    writer.endArray();
	    writer.flush();
	} catch (IOException e) {
            e.printStackTrace();
	    LOG.error("Unable to persist file: {}", f.getAbsolutePath(), e);
	} finally {
	    IOUtils.closeQuietly(writer);
	    rwLock.writeLock().unlock();
	}
    }

    public void put(String key, Properties prop) {
	if (isReadyOnly())
	    return;
	OutputStreamWriter writer = null;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	// Properties use the key plus ".properties", the same file that getCacheTimestamp and remove
	// check first for keys without '/'.
	File f = obtainCacheFile(alteredKey + PROP_POSTFIX);
	rwLock.writeLock().lock();

	try {
	    writer = new OutputStreamWriter(compress(Predef.buffer(new FileOutputStream(f))), ENCODING);
	    prop.store(writer, null);
	} catch (IOException e) {
	    LOG.error("Unable to persist: {}", key, e);
	} finally {
	    IOUtils.closeQuietly(writer);
	    rwLock.writeLock().unlock();
	}
    }

    public Properties getAsProperties(String key) {
	Properties prop = new Properties();
	InputStreamReader reader = null;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File f = obtainCacheFile(alteredKey + PROP_POSTFIX);
	// The write lock is taken even for reading, so this read excludes every other lock user of the
	// instance.
	rwLock.writeLock().lock();
	try {
	    reader = new InputStreamReader(
		    Predef.buffer(decompress(new FileInputStream(f))), ENCODING);
	    prop.load(reader);
	} catch (FileNotFoundException ignored) {
	} catch (IOException e) {
	    LOG.error("Fail to read properties from diskcache file: {}", f.getAbsolutePath(), e);
	}finally {
	    IOUtils.closeQuietly(reader);
	    rwLock.writeLock().unlock();
	}
	return prop;
    }

    /**
     * Static, so it reads only file times and never any instance's memory. A key without '/' is
     * first checked as a .properties file, whose time wins when it exists; otherwise the list
     * file's time is returned, or -1. For example, with both "k.properties" and "k" present, the
     * properties file's time is reported.
     */
    public static long getCacheTimestamp(String key) {
	if (key.indexOf('/') < 0) {
	    File prop = obtainCacheFile(key + PROP_POSTFIX);
	    if (prop.exists()) {
		return prop.lastModified();
	    }
	}

	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey);
	if (cacheFile.exists() && cacheFile.isFile())
	    return cacheFile.lastModified();
	return -1;
    }

    /**
     * Returns true only when a file was actually deleted.
     */
    public boolean remove(String key) {
	if (isReadyOnly())
	    return false;
	try {
	    rwLock.writeLock().lock();
	    // For a key without '/' whose .properties file exists, only that file is deleted and the
	    // method returns, leaving the memory entry and list file in place.
	    if (key.indexOf('/') < 0) {
		File prop = obtainCacheFile(key + PROP_POSTFIX);
		if (prop.exists() && prop.isFile()) {
		    return prop.delete();
		}
	    }

	    String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	    CACHE.remove(alteredKey);

	    File cacheFile = obtainCacheFile(alteredKey);
	    if (cacheFile.exists() && cacheFile.isFile())
		return cacheFile.delete();
	} finally {
	    rwLock.writeLock().unlock();
	}
	return false;
    }

    /**
     * Remove all caching files with the given <code>productKey</code>.
     * 
     * @param productKey
     */
    public void removeSource(String productKey) {
	if (isReadyOnly())
	    return;
	Iterator<String> keyIter = CACHE.keySet().iterator();
	while (keyIter.hasNext()) {
	    String key = keyIter.next();
	    // Keys are split at the first '%', so "prod/topic/a", stored as "prod%topic%a", belongs to
	    // product "prod".
	    String[] keys = key.split(SEPARATOR, 2);
	    if (keys[0].equals(productKey)) {
		keyIter.remove();
		CACHE.remove(key);
	    }
	}

	File root = obtainCacheFile(null);
	if (root != null) {
	    // Only the folder named exactly productKey is deleted, and it holds the files whose keys
	    // obtainCacheFile mapped to that folder name.
	    File sourceFolder = new File(root, productKey);
	    if (sourceFolder.exists()) {
		LOG.info("Deleting diskcache for {}: {}", productKey, sourceFolder.getAbsolutePath());
		if (!FileUtils.deleteQuietly(sourceFolder))
		    LOG.debug("Failed to delete diskcache for {}: {}", productKey, sourceFolder.getAbsolutePath());
	    }
	}
    }

    public void reset() {
	if (isReadyOnly())
	    return;
	// Clears only this instance's memory map, while the shared root folder is deleted and
	// re-created for all instances.
	CACHE.clear();
	File root = obtainCacheFile(null);
	if (root.exists()) {
	    try {
		FileUtils.deleteDirectory(root);
	    } catch (IOException e) {
		LOG.error("Fail to clear diskcache folder: {}", root.getAbsolutePath(), e);
	    }

	    if (!root.mkdirs()) {
		LOG.warn("Fail to re-create the diskcache folder: {}", root.getAbsolutePath());
	    }
	}
    }

    private static String alterSeparator(String key, String separator, String alter) {
	// replaceAll treats separator as a regular expression. "/" has no special meaning there, so it
	// is replaced literally.
	return key.replaceAll(separator, alter);
    }

    public <K, V> void put(String key, Map<K, V> map) {
	if (isReadyOnly())
	    return;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
	Map<K, V> total;
	synchronized (DiskCache.class) { // several caches merge into the same mapping file, e.g. <source>/meta
	    // Entries already in the file are kept, and new entries override equal keys. If the file
	    // cannot be read, getAsMap returns an empty map and the file is rewritten with only the
	    // new entries.
	    if (cacheFile.exists()) {
		total = getAsMap(cacheFile);
		total.putAll(map);
	    } else {
		// With no file yet, the caller's map itself is serialized.
		total = map;
	    }
	    persist(cacheFile, total);
	}
    }

    public void put(String key, Collection<?> collection) {
	if (isReadyOnly())
	    return;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + COLLECTION_POSTFIX);
	// A collection file is replaced, never merged.
	persist(cacheFile, collection);
    }

    private void persist(File file, Object object) {
	if (isReadyOnly())
	    return;
	ObjectOutputStream oos = null;
	try {
	    rwLock.writeLock().lock();
	    // Java serialization needs every reachable object to be Serializable. Otherwise
	    // writeObject throws NotSerializableException, an IOException that is logged below.
	    oos = new ObjectOutputStream(compress(Predef.buffer(new FileOutputStream(file))));
	    oos.writeObject(object);
	    oos.flush();
	} catch (IOException e) {
	    LOG.error("Fail to serialize object to diskcache file: {}", file.getAbsolutePath(), e);
	} finally {
	    IOUtils.closeQuietly(oos);
	    rwLock.writeLock().unlock();

	}
    }

    @SuppressWarnings("unchecked")
    private <K, V> Map<K, V> getAsMap(File file) {
	Map<K, V> map = new HashMap<K, V>();
	try {
	    map = (Map<K, V>) getAsObject(file);
	} catch (ClassNotFoundException ignored) {
	} catch (FileNotFoundException ignored) {
	} catch (IOException e) {
	    LOG.error("Fail to read map from diskcache file: {}", file.getAbsolutePath(), e);
	}
	return map;
    }

    /**
     * Exceptions go to the caller, and the read lock is held only while the file is opened and
     * deserialized.
     */
    private Object getAsObject(File file) throws ClassNotFoundException, IOException {
	ObjectInputStream ois = null;
	Object object = null;
	try {
	    rwLock.readLock().lock();
	    ois = new ObjectInputStream(Predef.buffer(decompress(new FileInputStream(file))));
	    object = ois.readObject();
	} finally {
	    IOUtils.closeQuietly(ois);
	    rwLock.readLock().unlock();
	}
	return object;
    }

    @SuppressWarnings("unchecked")
    public String getMapping(String key, String href) {
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
	// Returns null when the file or the href entry is missing; a non-String value throws
	// ClassCastException.
	if (cacheFile.exists())
	    return (String) getAsMap(cacheFile).get(href);
	return null;
    }

    /**
     * @see #getAsMap(String)
     * @param key
     * @param clazzk
     * @param clazzv
     * @return
     */
    @Deprecated
    public <K, V> Map<K, V> getAsMap(String key, Class<K> clazzk, Class<V> clazzv) {
	return getAsMap(key);
    }

    /**
     * Read a {@link Map} cache mapping with the given key.
     * @param key cache mapping key
     * @return
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getAsMap(String key) {
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
	return getAsMap(cacheFile);
    }

    /**
     * Validate the existence of a mapping cache given the <code>key</code>.
     * @param key
     * @return
     */
    public boolean mappingExist(String key) {
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
	return cacheFile.exists();
    }

    /**
     * @param key
     * @return a collection read from cache.
     */
    @SuppressWarnings("unchecked")
    public <K> Collection<K> getAsCollection(String key) {
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + COLLECTION_POSTFIX);
	return getAsCollection(cacheFile);
    }

    @SuppressWarnings("unchecked")
    private <K> Collection<K> getAsCollection(File file) {
	// Failures yield the immutable empty set, so callers cannot add to that result.
	Collection<K> collection = Collections.EMPTY_SET;
	try {
	    collection = (Collection<K>) getAsObject(file);
	} catch (ClassNotFoundException ignored) {
	} catch (FileNotFoundException ignored) {
	} catch (IOException e) {
	    LOG.error("Fail to read collection from diskcache file: {} ", file.getAbsolutePath(), e);
	}
	return collection;
    }

    /**
     * Only updates the mapping file's modification time. This raises getCacheTimestamp for the
     * key, for example making DiskHash.isNotModifiedSince true for any earlier time.
     */
    public void touchAsMap(String key) {
	if (isReadyOnly())
	    return;
	String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
	File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
	if (cacheFile.exists()) {
	    try {
		FileUtils.touch(cacheFile);
	    } catch (IOException e) {
		LOG.error("Fail to touch diskcache file: {} ", cacheFile.getAbsolutePath(),e);
	    }
	}
    }
    
    public static boolean isReadyOnly(){
	return isReadOnly;
    }
    
    /**
     * Static, so it switches every instance at once.
     */
    public static void setReadyOnly(boolean readOnly){
	isReadOnly = readOnly;
    }
}
