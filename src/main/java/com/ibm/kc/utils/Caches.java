/*
 * Defines a string-keyed cache interface whose lookups can take a Provider that builds the value
 * on a miss. It supplies a pass-through cache that stores nothing and a two-tier LRU cache,
 * normally holding values through soft references. CacheFactory builds one cache per name from
 * settings in caches.properties and records it by weak reference in the static caches registry. A
 * daemon timer logs the hit count and size of every live registered cache, and resetAll flushes
 * them. Code that reads or changes the registry synchronizes on that map.
 */
package com.ibm.kc.utils;

import com.ibm.common.base.Pair;
import com.ibm.common.collect.Maps;
import com.ibm.common.core.Provider;
import com.ibm.common.core.Providers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple utility to track caches.
 */
public final class Caches {

    private static final Logger LOG = LoggerFactory.getLogger(Caches.class);
        
    /**
     * A really simple API to interface with a cache.
     *
     */
    public static interface Cache {

        /**
         * Discouraged method. Use {@link #get(String, Provider)} instead.
         */
        public Object get(final String key);

        /**
         * Discouraged method. Use {@link #get(String, Provider)} instead.
         */
        public Object get(final String key, final Object value);

        /**
         * Get the object associated with the key in the cache. If the object associated with the key is not found or the object had been garbage collected
         * then run the {@link Provider}'s {@link Provider#get()} method.
         */        
        public <T> T get(final String key, final Provider<? extends T> value);
        
        /**
         * Entries stored before stamp (milliseconds since the epoch) count as stale; a stamp of -1
         * accepts any entry, because stored times are never negative.
         */
        public <T> T get(final String key, final Provider<? extends T> value, long stamp);

        /**
         * Expires the key from the cache.
         */
        public void expire(final String key);

        /**
         * Expires all the keys from the cache.
         */
        public void flushall();

        /**
         * The cache statistics
         */
        public Statistics statistics();
    }

    /**
     * All the cache statistics from a cache.
     *
     */
    public static interface Statistics {

        public int hitRate();

        public int size();
    }

    /**
     * Routes the shorter get overloads to the stamped one with stamp -1, so in those calls no
     * entry is too old.
     */
    public static abstract class CacheStub implements Cache {

        @Override
        public Object get(final String key, final Object value) {
            // The value is wrapped as a Provider, so a miss stores it if it is non-null.
            return get(key, Providers.of(value));
        }
        
        @Override
        public Object get(final String key) {
            // A null argument resolves to the more specific Provider overload, so this is a lookup
            // only: a miss returns null and stores nothing.
            return get(key, null);
        }

        @Override
        public <T> T get(final String key, final Provider<? extends T> value) {
            return get(key, value, -1);
        }
        
        public Cache with(String... atts) {
            return this;
        }        
    }
        
    /**
     * Returned by the factory when MaxObjects is 0: nothing is kept, so the provider runs, or the
     * given value is returned, on every call.
     */
    public static enum NoCache implements Cache {
        
        INSTANCE;
        
        public Object get(final String key) {
            return null;
        }
        
        public Object get(final String key, final Object value) {
            return value;
        }
        
        public <T> T get(final String key, final Provider<? extends T> value) {
            return value.get();
        }

        @Override
        public <T> T get(String key, Provider<? extends T> value, long stamp) {            
            return value.get();
        }

        @Override
        public void expire(String key) {
            /* does nothing */
        }

        @Override
        public void flushall() {
            /* does nothing */
        }

        @Override
        public Statistics statistics() {
            // NoCache is never put in the registry, so the monitor never asks it for statistics.
            return null;
        }  
        
    }
    
    /**
     * A simple LRU strategy. To save memory we use Java's SoftReference. Each entry is
     * saved with a timestamp; entries older than the requested stamp or whose reference
     * has been cleared are removed. 
     * <br>
     * See {@link Caches}.
     *
     */
    public static class LRUCache extends CacheStub {

        /**
         * Splits capacity between the tiers: for maxObjects 100, m1 holds up to 26 (100/4+1) and
         * m2 up to 75 (100-25).
         */
        private static final int RATIO = 4;

        private final String name;
        private final int maxObjects;
        /**
         * m1 holds newly generated entries; m2 holds those read again after insertion. Each pair
         * holds a provider for the cached object, which may return null once its reference is
         * cleared, and the time it was stored.
         */
        private final Map<String, Pair<Provider<Object>, Long>> m1;
        private final Map<String, Pair<Provider<Object>, Long>> m2;

        /**
         * The true constructor flag makes the map access-ordered, so each get moves the key to the
         * end; after each put, removeEldestEntry drops the least recently used entry once the size
         * exceeds sizeLimit.
         */
        private static final class LRUMap<T> extends LinkedHashMap<String, T> {

            private static final long serialVersionUID = 6319622644829153518L;            
            private final int sizeLimit;

            private LRUMap(final int sizeLimit) {
                super(sizeLimit, (float) 0.7, true);
                this.sizeLimit = sizeLimit;
            }

            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, T> e) {
                return size() > sizeLimit;
            }
        }

        /**
         * Ring buffer of the last 100 lookup outcomes; head is the next slot to overwrite. As an
         * inner class, it reads the enclosing cache's two maps for size.
         */
        private final class SimpleStatistics implements Statistics {

            private static final int MAX = 100;
            private final BitSet history = new BitSet(MAX);
            private int head = 0;

            public void hit() {
                history.set(head);
                head = (head + 1) % MAX;
            }

            public void miss() {
                history.clear(head);
                head = (head + 1) % MAX;
            }

            public int hitRate() {
                // Counts hits among the last MAX outcomes, so with MAX at 100 it reads as a
                // percentage. Slots not yet written count as misses: 30 hits in the first 40
                // lookups gives 30.
                return history.cardinality();
            }

            public int size() {
                return m1.size() + m2.size();
            }
        }
        
        private final SimpleStatistics stats = new SimpleStatistics();
        /**
         * One lock per key, so concurrent gets for the same key wait for a single provider run
         * while other keys proceed. This map is itself limited to maxObjects keys.
         */
        private final Map<String, Lock> locks; 

        public LRUCache(final String name, final int maxObjects) {
            LOG.info("Initializing cache for {} with maxObjects = {}", name, maxObjects);
            this.name = name;
            this.maxObjects = maxObjects;
            m1 = Collections.synchronizedMap(new LRUMap<Pair<Provider<Object>, Long>>(maxObjects / RATIO + 1));
            m2 = Collections.synchronizedMap(new LRUMap<Pair<Provider<Object>, Long>>(maxObjects - maxObjects / RATIO));
            locks = Collections.synchronizedMap(new LRUMap<Lock>(maxObjects));
        }

        @Override
        public <T> T get(final String key, final Provider<? extends T> value, long stamp) {
            final Lock lock;
            // The synchronizedMap wrapper uses itself as its mutex, so locking it makes the
            // get-or-create of a key's lock atomic.
            synchronized (locks) {
                Lock l = locks.get(key);
                 if (l == null) {
                     locks.put(key, l = new ReentrantLock());                     
                 }
                 lock = l;
            }            
            // Held through lookup and generation, and released in finally even if the provider
            // throws.
            lock.lock();
            
            LOG.trace("Lock acquired.");
            
            try {
                Object ret;
                // The frequent tier is checked first; a stale or cleared entry there is removed
                // before m1 is tried.
                Pair<Provider<Object>, Long> ans = m2.get(key);
                if (ans != null) {
                    if (ans.getSecond() >= stamp && (ret = ans.getFirst().get()) != null) {
                        stats.hit();
                        return (T) ret;
                    }
                    // purge it
                    m2.remove(key);                    
                }
                // The entry always leaves m1. A valid one moves to m2, so a key's first get stores
                // it in m1, its second promotes it, and later gets hit in m2.
                ans = m1.remove(key);
                if (ans != null && ans.getSecond() >= stamp && (ret = ans.getFirst().get()) != null) {
                    m2.put(key, ans);
                    stats.hit();
                    return (T) ret;
                }
                // cache miss
                stats.miss();
                // generate value
                Object v = null;
                // A null provider makes this a lookup only: the miss is counted, nothing is
                // stored, and null is returned.
                if (value != null) {                
                    long stop = System.currentTimeMillis();
                    v = value.get();
                    stop = System.currentTimeMillis() - stop;
                    if (stop > 1000) {
                        LOG.warn("Took {} milli-seconds to generate cache object in '{}'.", stop, name);
                    }
                    // A null result is not cached, so the provider runs again on the next get for
                    // this key.
                    if (v != null) {
                        // The store time becomes the entry's stamp, which later gets compare with
                        // their stamp argument.
                        ans = new Pair<Provider<Object>, Long>(wrap(v), System.currentTimeMillis());
                        m1.put(key, ans);
                    }
                }
                return (T) v;
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * A SoftReference lets the garbage collector clear the value under memory pressure; get
         * then sees null and counts a miss. The factory overrides this to hold strong references.
         */
        protected Provider<Object> wrap(final Object obj) {
            final Reference<Object> ref = new SoftReference<Object>(obj);
            return new Provider<Object>() {
                @Override
                public Object get() {
                    return ref.get();
                }
            };
        }

        /**
         * Synchronizes on the cache object rather than the per-key lock, removing the key from
         * both tiers.
         */
        @Override
        public synchronized void expire(final String key) {
            m1.remove(key);
            m2.remove(key);
        }

        @Override
        public synchronized void flushall() {
            LOG.debug("Reset cache {}", name);
            m1.clear();
            m2.clear();
        }
        
        public Statistics statistics() {
            return stats;
        }
        
        /**
         * Builds a new, unregistered cache with the same name and the default soft-reference wrap;
         * max_count sets its size, 100 if absent.
         */
        @Override
        public Cache with(String... atts) {
            Map<String,String> attsMap = Maps.create(atts);
            String size = attsMap.get("max_count");
            int maxObjects = size == null ? 100 : Integer.parseInt(size);                
            return new LRUCache(name, maxObjects);
        }
        
        int maxObjects() {
            return maxObjects;
        }
        
    }
    
    /**
     * A "cache" factory that retrieves caches and their default configuration.
     */
    public static class CacheFactory {
        
        /**
         * Loaded once from caches.properties on the context class loader; if the file is missing,
         * props stays empty and every default applies. A read failure is printed, not rethrown.
         */
        private static final Properties props = new Properties();
        
        static {
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("caches.properties");
            if (in != null) {
                try {
                    props.load(in);
                }
                catch (IOException e) {
                        e.printStackTrace();
                }
            }
        }
        
        /**
         * A daemon timer, so it does not keep the JVM alive. The static blocks run in source
         * order, so props is loaded before delay and period are read.
         */
        private static final Timer monitor = new Timer("CacheMonitor", true);
        
        static {
            // Both values are in milliseconds and default to 10000.
            long delay = Long.parseLong( props.getProperty("delay", "10000"));
            long period = Long.parseLong( props.getProperty("period", "10000"));
            monitor.schedule(new TimerTask() {                
                @Override
                public void run() {
                    // Uses the registry's own lock and skips collected caches and empty ones.
                    synchronized(caches) {
                        for(Map.Entry<String, WeakReference<Cache>> ent : caches.entrySet()) {
                            Cache cache = ent.getValue().get();
                            if (cache == null) {
                                continue;
                            }
                            Statistics stats = cache.statistics();
                            if (stats.size() == 0) {
                                continue;
                            }
                            LOG.debug("Cache: {}, hit: {}%, size: {}", new Object[] { ent.getKey(), stats.hitRate(), stats.size() });                            
                        }
                    }
                }
            }, delay, period);
        }
        
        /**
         * Gets the cache object.
         */
        public static Cache get(Class<?> type) {
            return get(type.getName());
        }
        
        /**
         * Gets the cache object.
         */
        public static Cache get(String name) {            
            // For name "a.B" the key is "caches.a.B.MaxObjects", default 100; a non-numeric value
            // throws NumberFormatException. Zero disables caching, and that cache is never
            // registered.
            int maxObjects = Integer.parseInt(props.getProperty("caches." + name + ".MaxObjects", "100"));
            if (maxObjects == 0) {
                return NoCache.INSTANCE;
            }
            // GC "no" selects a subclass that holds values strongly through Providers.of instead
            // of soft references.
            boolean nogc = "no".equals(props.getProperty("caches." + name + ".GC", "yes"));
            Cache ans;
            synchronized(caches) {
                WeakReference<Cache> ref = caches.get(name);
                // A live registered cache is reused and its settings are not reapplied. The
                // registry keeps only weak references, so once callers drop a cache it can be
                // collected, and the next get builds a new empty one.
                if (ref == null || ref.isEnqueued() || (ans = ref.get()) == null) {
                    ans = nogc ? new LRUCache(name, maxObjects) {
                        @Override
                        protected Provider<Object> wrap(final Object obj) {
                            return Providers.of(obj);
                        }
                    } : new LRUCache(name, maxObjects);
                    caches.put(name, new WeakReference<Cache>(ans));
                }
            }
            return ans;
        }
    }
       
    /**
     * Maps each cache name to a weak reference to its cache. CacheFactory and resetAll synchronize
     * on this map before use.
     */
    private static final Map<String, WeakReference<Cache>> caches = new HashMap<String, WeakReference<Cache>>();

    public static void resetAll() {
        synchronized(caches) {
            // The keys are copied so that entries can be removed inside the loop without a
            // ConcurrentModificationException.
            List<String> keys = new ArrayList<String>(caches.keySet());
            for(String key : keys) {
                WeakReference<Cache> ref = caches.get(key);
                if (ref == null) {
                    continue;
                }
                Cache cache = ref.get();
                // Entries whose cache has been collected are dropped from the registry; every live
                // cache is flushed.
                if (cache == null || ref.isEnqueued()) {
                    caches.remove(key);
                    continue;
                }
                cache.flushall();
            }
        }
    }

}
