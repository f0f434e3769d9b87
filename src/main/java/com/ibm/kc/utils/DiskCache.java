/*
 * Caches data per string key in two tiers: a process-wide in-memory map of lists, and files under
 * a configurable root folder. Lists are stored as JSON arrays, maps and collections through Java
 * serialization, and properties as properties files, each optionally gzipped. Keys have '/'
 * replaced by '%', and obtainCacheFile places each file in a subfolder named after the key's
 * leading source token, which is what removeSource deletes. getAsList compares the file's
 * last-modified time with a caller timestamp to choose between the memory copy, the file, or a
 * fresh list from the Provider, which is then written back through put. When the root exists but
 * cannot be written, a static read-only flag turns writes into memory-only updates or no-ops.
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
import com.ibm.kc.config.KCPropertiesChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
 * T is the element type of the JSON-cached lists; the map, collection and properties methods do
 * not use it.
 */
@SuppressWarnings("rawtypes")
public class DiskCache<T> {

    private final static Logger LOG = LoggerFactory.getLogger(DiskCache.class);
    private final static Gson gson = new Gson();
    private final static String ENCODING = "UTF-8";
    private final static String PROP_POSTFIX = ".properties";
    final static String SLASH = "/";
    /**
     * Replaces '/' in every key so that each key maps to one file name; the text before the first
     * '%' also names the source folder and is what removeSource matches.
     */
    final static String SEPARATOR = "%";
    public final static String MAP_POSTFIX = ".mapping";
    public final static String COLLECTION_POSTFIX = ".collection";
    final static String PATTERN_MAPPING_CACHE = "(\\.[\\D].*)?\\.mapping";
    final static String PATTERN_SOURCE_FOLDER = "([\\w_-]+[\\d\\.]*).*"; //e.g. com.ibm.mh or OSLC-10.0.0.0
    /**
     * Locks only this instance, while the memory map, the read-only flag and the files are static
     * or shared, so separate instances over the same keys do not exclude each other.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Resolved lazily by getDiskCacheRoot and then kept for the life of the class.
     */
    private static File DISKCACHE_ROOT = null;
    /**
     * Shared by every instance. When set, list puts only update memory, and the other write and
     * delete methods leave the disk untouched.
     */
    private static boolean isReadOnly = false;

    /**
     * Static, so all instances and element types share one key space. getAsList casts entries
     * unchecked to its own T, so a given key must always hold one element type. Lists are stored
     * and returned by reference.
     */
    private static Map<String, List<?>> CACHE = new ConcurrentHashMap<String, List<?>>();
    /**
     * Entry limit, read at class load and re-read by the listener below.
     */
    private static int maxSize = KCConfig.getAsInt(KCProperties.DISK_CACHE_MEM_MAX_SIZE);

    static {
        // Changing the limit drops every in-memory entry; later reads refill the map from disk.
        KCConfig.addKCPropertiesChangeListener(new KCPropertiesChangeListener() {
            @Override
            public void propertyChanged(final String property) {
                if (KCProperties.DISK_CACHE_MEM_MAX_SIZE.NAME.equals(property)) {
                    maxSize = KCConfig.getAsInt(KCProperties.DISK_CACHE_MEM_MAX_SIZE);
                    LOG.info("Property {} changed to {}, reloading in-memory DiskCache", KCProperties.DISK_CACHE_MEM_MAX_SIZE.NAME, maxSize);
                    CACHE.clear();
                }
            }

            @Override
            public String[] getKCProperties() {
                return new String[] {KCProperties.DISK_CACHE_MEM_MAX_SIZE.NAME};
            }
        });
    }

    /**
     * Source of fresh lists for getAsList when the file is missing or not newer than the caller's
     * timestamp. It may be null, in which case such reads return an empty list.
     */
    private final Provider<List<T>> impl;

    public DiskCache() {
        this(null);
    }

    public DiskCache(final Provider<List<T>> impl) {
        this.impl = impl;
    }

    /**
     * There is no per-entry eviction: reaching the limit empties the whole map before the new
     * entry goes in. With maxSize 3 and three entries, adding a fourth leaves one entry; with
     * maxSize 0, at most one entry is ever held.
     */
    static void addToTransientCache(final String key, final List<?> values) {
        if (CACHE.size() >= maxSize) {
            LOG.debug("DiskCache in memory is full, resetting DiskCache to make space");
            CACHE.clear();
        }
        CACHE.put(key, values);
    }

    @SuppressWarnings("unchecked")
    private static List<?> getFromTransientCache(final String key) {
        return CACHE.get(key);
    }

    private static void removeFromTransientCache(final String key) {
        if (CACHE.containsKey(key)) {
            CACHE.remove(key);
        }
    }

    /**
     * Probes by actually creating and deleting a file named after the current time, so a folder
     * whose writes fail despite canWrite yields false. The mkdirs call also creates a missing root
     * as a side effect.
     */
    private static synchronized boolean isWriteable(final File f) {
        boolean writable = (f.exists() || f.mkdirs()) && f.canWrite();  // need to call mkdirs() to create diskcache folder.
        if (writable && f.isDirectory()) {
            File testFile = new File(f, System.currentTimeMillis() + ".txt");
            try {
                FileUtils.touch(testFile);
            } catch (final Throwable e) {
                return false;
            } finally { // make sure clean up if test file happens to be created
                if (testFile.exists()) FileUtils.deleteQuietly(testFile); 
            }
        }
        return writable;
    }

    /**
     * The DiskCache responsible for file system access, so create diskcache folder when first download diskcache.
     * @return root diskcache folder
     */
    public static File getDiskCacheRoot() {
        if (DISKCACHE_ROOT == null) {
            // A blank setting falls back to the default path.
            String path = KCConfig.get(KCProperties.DISK_CACHE_PATH);
            if (Strings.isBlank(path)) {
                path = KCProperties.DISK_CACHE_PATH.DEFAULT;
            }

            File f = new File(path);
            boolean isWritable = isWriteable(f);
            // isWriteable has already tried mkdirs, so f is missing here only when it could not be
            // created. An existing but unwritable folder goes to the else branch, is kept as the
            // root, and switches the whole cache to read-only.
            if (!f.exists() && !isWritable) { // if default path is not writable due to different reasons
                LOG.warn("DISKCACHE_ROOT is not writeable: {}", f.getAbsolutePath());
                DISKCACHE_ROOT = new File(KCProperties.DISK_CACHE_PATH.DEFAULT); // use default path
                if (!DISKCACHE_ROOT.exists() && !DISKCACHE_ROOT.mkdirs()) {
                    LOG.error("Cannot create diskcache root: {}", DISKCACHE_ROOT.getAbsolutePath());
                }
            } else {
                DISKCACHE_ROOT = f;
                if (!isWritable) {
                    LOG.info("Setting diskcache as read-only.");
                    setReadyOnly(true);
                }
            }
            LOG.info("Setting diskcache path: {}", DISKCACHE_ROOT);
        }
        return DISKCACHE_ROOT;
    }

    /**
     * Turns an altered key into a file. If the leading source token differs from the whole name,
     * it becomes a subfolder: product%topics gives root/product/product%topics, while a plain
     * product stays at root/product. The subfolder is created unless the cache is read-only.
     */
    static File obtainCacheFile(final String name) {
        File root = getDiskCacheRoot();
        if (Strings.isBlank(name)) {
            return root;
        }

        File parent = root;
        final Pattern pattern = Pattern.compile(PATTERN_SOURCE_FOLDER);
        final Matcher matcher = pattern.matcher(name);
        if (matcher.matches() && matcher.groupCount() == 1) {
            String source = matcher.group(1);
            // A dot captured right after the word part, as in com. from com.ibm.mh, is dropped so
            // that the folder is com.
            if (source.endsWith(".")) {
                source = source.substring(0, source.length() - 1);
            }
            if (!source.equals(name)) { // not root folder.
                parent = new File(root, source);
                if (!parent.exists() && !isReadyOnly()) {
                    parent.mkdirs();
                }
            }
        }

        return new File(parent, name);
    }

    /**
     * Gzip is chosen by DISK_CACHE_COMPACT at call time, so a file can only be read back while the
     * flag has the value it had when the file was written.
     */
    private OutputStream compress(final OutputStream out) throws Throwable {
        if (out != null && KCConfig.getAsBoolean(KCProperties.DISK_CACHE_COMPACT)) {
            return new GZIPOutputStream(out, 8192);
        } else {
            return out;
        }
    }

    /**
     * Mirror of compress; a null stream passes through unchanged.
     */
    private InputStream decompress(final InputStream in) throws Throwable {
        if (in != null && KCConfig.getAsBoolean(KCProperties.DISK_CACHE_COMPACT)) {
            return new GZIPInputStream(in, 8192);
        } else {
            return in;
        }
    }

    /**
     * Let t be the file's last-modified time. There is a memory hit only when t > timestamp. If
     * there is no file (t = -1) or t <= timestamp, the provider is called and the file is
     * rewritten. Otherwise the JSON file is parsed and the result kept in memory. Any failure,
     * including a file that does not parse, yields an empty list.
     */
    public List<T> getAsList(final String key, final long timestamp, final Class<T> clazz) {
        String alteredKey =  alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey);
        JsonReader reader = null;
        List<T> list = new ArrayList<T>();

        // get available cache
        try {
            rwLock.readLock().lock();
            // After altering, the key has no '/', so a sibling .properties file, when present,
            // supplies this timestamp instead of the list file.
            final long cacheTimeStamp = getCacheTimestamp(alteredKey);
            List<?> ans = getFromTransientCache(alteredKey);
            if (ans != null && cacheTimeStamp > timestamp) {
                LOG.debug("Cache hit in memory: {}", alteredKey);
                return (List<T>) ans; // return ASAP
            }
            LOG.debug("Cache miss in memory: {}", alteredKey);

            if (cacheTimeStamp <= 0 || cacheTimeStamp <= timestamp) {
                // try get fresh cache
                LOG.debug("Generating cache...");
                if (impl == null) {
                    LOG.debug("No provider available. Cannot be resolved.");
                    return Collections.emptyList();
                }
                list = impl.get();
                if (list == null) {
                    return Collections.emptyList();
                }
                // update disk cache in a write locked session
                rwLock.readLock().unlock();
                rwLock.writeLock().lock();
                try {
                    LOG.debug("Persist cache to diskcache file: {}", cacheFile.getAbsolutePath());
                    // put takes the write lock again, which works because the write lock is
                    // reentrant; put also stores the list in memory.
                    put(alteredKey, list, clazz);
                    return list;
                } finally {
                    // Re-acquiring the read lock before releasing the write lock downgrades it, so
                    // the outer finally still has a read hold to release.
                    rwLock.readLock().lock();
                    rwLock.writeLock().unlock();
                }
            }  else { // load from diskcache file
                LOG.debug("Loading cache from: {}", cacheFile.getAbsolutePath());
                
                // A file deleted after the timestamp check raises FileNotFoundException here,
                // which lands in the catch and returns an empty list.
                reader = new JsonReader(new InputStreamReader(Predef.buffer(decompress(new FileInputStream(cacheFile))), ENCODING));

                reader.beginArray();
                while (reader.hasNext()) {
                    T t = gson.fromJson(reader, clazz);
                    list.add(t);
                }
                reader.endArray();
                // update cache in a write locked session
                rwLock.readLock().unlock();
                rwLock.writeLock().lock();
                try {
                    // Only lists read from a file newer than the timestamp reach memory here;
                    // provider lists reach memory through put.
                    addToTransientCache(alteredKey, list);
                    return list;
                } finally {
                    rwLock.readLock().lock();
                    rwLock.writeLock().unlock();
                }
            }
        } catch (final Throwable e) {
            LOG.error("Fail to read from diskcache file: {}", cacheFile.getAbsolutePath(), e);
            return Collections.emptyList();
        } finally {
            IOUtils.closeQuietly(reader);
            rwLock.readLock().unlock();
        }
    }

    /**
     * Returns null when the file is missing or not newer than timestamp. The caller owns the
     * returned stream and must close it; the read lock covers only opening it, not the caller's
     * reads.
     */
    public InputStream getAsStream(final String key, final long timestamp) {
        InputStream in = null;
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey);

        final long cacheTimeStamp = getCacheTimestamp(alteredKey);
        if (cacheTimeStamp <= 0 || cacheTimeStamp <= timestamp) {
            return in;
        }

        try {
            rwLock.readLock().lock();
            in = Predef.buffer(decompress(new FileInputStream(cacheFile)));
        } catch (final Throwable e) {
            LOG.error("Fail to read from diskcache file: {}", cacheFile.getAbsolutePath(), e);
        } finally {
            rwLock.readLock().unlock();
        }

        return in;
    }

    /**
     * Memory is updated before the file is written, so in-memory readers see the list even if the
     * write fails; the failure is only logged. In read-only mode the list lives in memory alone
     * until the map is cleared.
     */
    public void put(final String key, final List<T> values, final Class<T> clazz) {
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        if (isReadyOnly()) {
            addToTransientCache(alteredKey, values);
            return;
        }

        JsonWriter writer = null;
        File f = obtainCacheFile(alteredKey);
        rwLock.writeLock().lock();
        try {
            addToTransientCache(alteredKey, values);
          
            writer = new JsonWriter(new OutputStreamWriter(compress(Predef.buffer(new FileOutputStream(f))), ENCODING));

            writer.beginArray();
            for (T t : values) {
                gson.toJson(t, clazz, writer);
            }
            writer.endArray();
            writer.flush();
        } catch (final Throwable e) {
            LOG.error("Unable to persist file: {}", f.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(writer);
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Writes key.properties beside the list file and keeps nothing in memory; in read-only mode
     * nothing is stored. For keys without '/', this file's modification time becomes the timestamp
     * that getCacheTimestamp reports.
     */
    public void put(final String key, final Properties prop) {
        if (isReadyOnly()) {
            return;
        }

        OutputStreamWriter writer = null;
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File f = obtainCacheFile(alteredKey + PROP_POSTFIX);
        rwLock.writeLock().lock();
        try {
            writer = new OutputStreamWriter(compress(Predef.buffer(new FileOutputStream(f))), ENCODING);
            prop.store(writer, null);
        } catch (final Throwable e) {
            LOG.error("Unable to persist: {}", key, e);
        } finally {
            IOUtils.closeQuietly(writer);
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Takes the exclusive write lock even though it only reads. A missing file is silent and
     * returns an empty Properties; other failures are logged and return whatever was loaded before
     * the error.
     */
    public Properties getAsProperties(final String key) {
        Properties prop = new Properties();
        InputStreamReader reader = null;
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File f = obtainCacheFile(alteredKey + PROP_POSTFIX);

        rwLock.writeLock().lock();
        try {
            reader = new InputStreamReader(Predef.buffer(decompress(new FileInputStream(f))), ENCODING);
            prop.load(reader);
        } catch (final FileNotFoundException e) {
            // Ignore
        } catch (final Throwable e) {
            LOG.error("Fail to read properties from diskcache file: {}", f.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(reader);
            rwLock.writeLock().unlock();
        }
        return prop;
    }

    /**
     * Returns milliseconds from File.lastModified, or -1 when no file exists. getAsList and
     * getAsStream treat any value of 0 or below as having no usable file.
     */
    public static long getCacheTimestamp(final String key) {
        if (key.indexOf('/') < 0) { // it's 1st cache key
            File prop = obtainCacheFile(key + PROP_POSTFIX);
            if (prop.exists()) {
                return prop.lastModified();
            }
        }
   
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey);
        if (cacheFile.isFile()) {
            return cacheFile.lastModified();
        }
        return -1;
    }

    /**
     * For a key without '/', an existing .properties file is deleted and the method returns at
     * once, leaving the memory entry and the list file in place. Otherwise it drops the memory
     * entry and deletes the list file, returning false when there is no file or deletion fails. In
     * read-only mode it only forgets the memory entry.
     */
    public boolean remove(final String key) {
        String alteredKey =  alterSeparator(key, SLASH, SEPARATOR);
        if (isReadyOnly()) {
            removeFromTransientCache(alteredKey);
            return false;
        }
        try {
            rwLock.writeLock().lock();
            if (key.indexOf('/') < 0) {
                File prop = obtainCacheFile(key + PROP_POSTFIX);
                if (prop.isFile()) {
                    return prop.delete();
                }
            }

            removeFromTransientCache(alteredKey);
            File cacheFile = obtainCacheFile(alteredKey);
            if (!cacheFile.isFile()) return false;
            return cacheFile.delete();
        } catch (final Throwable e) {
            LOG.error("Fail to remove key {} from diskcache", key, e);
        } finally {
            rwLock.writeLock().unlock();
        }
        return false;
    }

    /**
     * Matches memory keys by the text before their first '%', the same token obtainCacheFile turns
     * into a folder, so product%topics is dropped for productKey product. It then deletes
     * root/productKey with all its contents, unless the cache is read-only.
     */
    public void removeSource(final String productKey) {
        // clean up cache in memory
        Iterator<String> keyIter = CACHE.keySet().iterator();
        Set<String> obsoleteKeys = new HashSet<String>();

        while (keyIter.hasNext()) {
            final String key = keyIter.next();
            String[] keys = key.split(SEPARATOR, 2);
            if (keys[0].equals(productKey)) {
                obsoleteKeys.add(key);
            }
        }

        for (String obsoleteKey : obsoleteKeys) {
            removeFromTransientCache(obsoleteKey);
        }

        if (isReadyOnly()) {
            return;
        }

        // clean up cache file
        File root = obtainCacheFile(null);
        if (root != null) {
            File sourceFolder = new File(root, productKey);
            if (sourceFolder.exists()) {
                LOG.info("Deleting diskcache for {}: {}", productKey, sourceFolder.getAbsolutePath());
                try {
                    FileUtils.deleteDirectory(sourceFolder);
                } catch (final Throwable e) {
                    LOG.error("Failed to delete diskcache for {}: {}", productKey, sourceFolder.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Clears memory for every instance, then, unless read-only, deletes and recreates the root
     * folder. The folder is recreated only if it existed before.
     */
    public void reset() {
        CACHE.clear();

        if (isReadyOnly()) {
            return;
        }

        // clean up cache file
        File root = obtainCacheFile(null);
        if (root.exists()) {
            try {
                FileUtils.deleteDirectory(root);
            } catch (final Throwable e) {
                LOG.error("Fail to clear diskcache folder: {}", root.getAbsolutePath(), e);
            }

            // re-create diskcache folder.
            if (!root.mkdirs()) {
                LOG.warn("Fail to re-create the diskcache folder: {}", root.getAbsolutePath());
            }
        }
    }

    /**
     * String.replaceAll treats separator as a regex and alter as a replacement string, both
     * literal for '/' and '%'. For example, product/topics becomes product%topics.
     */
    static String alterSeparator(final String key, final String separator, final String alter) {
        return key.replaceAll(separator, alter);
    }

    /**
     * Merges into key.mapping: entries already in the file stay unless map has the same key, in
     * which case the new value overwrites them. Locking on the class serializes merges across all
     * instances, which the per-instance rwLock would not do.
     */
    public <K, V> void put(final String key, final Map<K, V> map) {
        if (isReadyOnly()) {
            return;
        }
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
        Map<K, V> total;
        synchronized (DiskCache.class) { // several caches merge into the same mapping file, e.g. <source>/meta
            if (cacheFile.exists()) {
                // getAsMap returns a fresh HashMap when the file cannot be read, so putAll has a
                // mutable target in that case.
                total = getAsMap(cacheFile);
                total.putAll(map);
            } else {
                total = map;
            }
            persist(cacheFile, total);
        }
    }

    public void put(final String key, final Collection<?> collection) {
        if (isReadyOnly()) {
            return;
        }
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + COLLECTION_POSTFIX);
        persist(cacheFile, collection);
    }

    /**
     * Uses Java serialization, so the object and everything it holds must be Serializable;
     * otherwise the error is only logged.
     */
    private void persist(final File file, final Object object) {
        if (isReadyOnly()) {
            return;
        }
        ObjectOutputStream oos = null;
        try {
            rwLock.writeLock().lock();
            oos = new ObjectOutputStream(compress(Predef.buffer(new FileOutputStream(file))));
            oos.writeObject(object);
            oos.flush();
        } catch (final Throwable e) {
            LOG.error("Fail to serialize object to diskcache file: {}", file.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(oos);
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Missing, unreadable or null content all become an empty HashMap, so callers never receive
     * null.
     */
    private <K, V> Map<K, V> getAsMap(final File file) {
        Map<K, V> map = null;
        try {
            map = (Map<K, V>) getAsObject(file);
        } catch (final ClassNotFoundException e) {
            // should never happen since it's object in current classloader space
        } catch (final FileNotFoundException e) {
            // Ignore
        } catch (final Throwable e) {
            LOG.error("Fail to read map from diskcache file: {}", file.getAbsolutePath(), e);
        }
        if (map == null) {
            return new HashMap<K, V>();
        }
        return map;
    }

    /**
     * Unlike the other readers, it lets exceptions reach the caller, which handles them by type.
     */
    private Object getAsObject(final File file) throws Throwable {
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

    /**
     * Returns null both when the mapping file is missing and when href is not a key in it.
     */
    public String getMapping(final String key, final String href) {
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
        if (cacheFile.exists()) {
            Map<String, String> map = getAsMap(cacheFile);
            return map.get(href);
        }
        return null;
    }

    @Deprecated // the clazz params are not referenced.
    public <K, V> Map<K, V> getAsMap(final String key, final Class<K> clazzk, final Class<V> clazzv) {
        return getAsMap(key);
    }

    public <K, V> Map<K, V> getAsMap(final String key) {
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
        return getAsMap(cacheFile);
    }

    public boolean mappingExist(final String key) {
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
        return cacheFile.exists();
    }

    public <K> Collection<K> getAsCollection(final String key) {
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + COLLECTION_POSTFIX);
        return getAsCollection(cacheFile);
    }

    /**
     * Failures return an immutable empty set rather than null.
     */
    private <K> Collection<K> getAsCollection(final File file) {
        Collection<K> collection = Collections.emptySet();
        try {
            collection = (Collection<K>) getAsObject(file);
        } catch (final ClassNotFoundException e) {
            // should never happen since it's object in current classloader space
        } catch (final FileNotFoundException e) {
            // Ignore
        } catch (final Throwable e) {
            LOG.error("Fail to read collection from diskcache file: {} ", file.getAbsolutePath(), e);
        }
        return collection;
    }

    /**
     * Only refreshes the last-modified time of an existing mapping file; a missing file is not
     * created.
     */
    public void touchAsMap(final String key) {
        if (isReadyOnly()) {
            return;
        }
        String alteredKey = alterSeparator(key, SLASH, SEPARATOR);
        File cacheFile = obtainCacheFile(alteredKey + MAP_POSTFIX);
        if (cacheFile.exists()) {
            try {
                FileUtils.touch(cacheFile);
            } catch (final Throwable e) {
                LOG.error("Fail to touch diskcache file: {} ", cacheFile.getAbsolutePath(), e);
            }
        }
    }

    public static boolean isReadyOnly() {
        return DiskCache.isReadOnly;
    }

    /**
     * Clearing the flag at runtime leaves in memory any entries written while read-only, until the
     * map is cleared.
     */
    public static void setReadyOnly(final boolean isReadOnly) {
        DiskCache.isReadOnly = isReadOnly;
    }
}
