/*
 * Lists item keys through a catalog picked per thread: the top of a thread-local stack managed
 * with push and pop, or else a default found once with ServiceLoader, or else an always-empty
 * catalog. A Pool walks the keys for its name, turns each into its target type with
 * Sources.forName(key).as(type), and passes every non-null result to a closure. push and pop must
 * be paired on the same thread.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Closure;
import com.ibm.kc.utils.Sources.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Pools {

    private static Logger LOG = LoggerFactory.getLogger(Pools.class);

    /**
     * Work with a pool of resources. Entry point for pool's work.
     */
    public static class Pool<T> {
        private final String name;
        private final Class<T> type;

        Pool(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Returns a new pool over the same keys that converts them to another type.
         */
        public <U> Pool<U> as(Class<U> type) {
            return new Pool<U>(name, type);
        }

        /**
         * Keys are fetched once, before the loop. An IllegalStateException ends the whole walk,
         * while an IOException or other runtime failure skips only that key. The
         * IllegalStateException handler must come before the RuntimeException one, because it is a
         * subclass.
         */
        public void foreach(Closure<T> closure) {
            for (String key : keys(name)) {
                try {
                    T obj = Sources.forName(key).as(type);
                    if (obj != null) {
                        closure.execute(obj);
                    }
                } catch (IllegalStateException e) {
                    LOG.warn("Failed to process {}", key);
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    LOG.warn("Failed to process {}", key);
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    LOG.warn("Failed to process {}", key);
                    e.printStackTrace();
                }
            }
        }
    }

    public static interface Catalog {
        /**
         * Return item's keys by path that begins with the {@code id}
         */
        List<String> keys(String id);
    }

    /**
     * No pools, no items
     */
    private static enum NoCatalog implements Catalog {
        INSTANCE;
        public List<String> keys(String name) {
            return Collections.emptyList();
        }
    };

    /**
     * Catalogs pushed on the current thread; the top one is used.
     */
    private static ThreadLocal<Stack<Catalog>> catalogs = new ThreadLocal<Stack<Catalog>>() {
        // Each thread starts with its own empty stack, so catalogs pushed on one thread are never
        // seen by another.
        @Override
        protected Stack<Pools.Catalog> initialValue() {
            return new Stack<Pools.Catalog>();
        }
    };

    /**
     * Used when no catalog has been pushed on the current thread.
     */
    private static Catalog DEFAULT_CATALOG;

    static {
        // Only the first provider found becomes the default; any others are just logged at debug
        // level.
        Iterator<Catalog> iter = ServiceLoader.load(Catalog.class).iterator();
        if (iter.hasNext()) {
            Catalog catalog = iter.next();
            LOG.info("Found source resolver: {}", catalog.getClass().getName());
            DEFAULT_CATALOG = catalog;
            if (iter.hasNext()) { // only the first one found is used
                List<String> candidates = new ArrayList<String>();
                while (iter.hasNext()) {
                    candidates.add(iter.next().getClass().getName());
                }
                LOG.debug("Found {} another candidate source catalogs.",
                        candidates.size());
                for (String candidate : candidates) {
                    LOG.debug("Found candidate: {}", candidate);
                }
            }
        } else {
            LOG.warn("No valid default catalog is found!");
            DEFAULT_CATALOG = NoCatalog.INSTANCE;
        }
    }

    /**
     * Each push must be matched by a pop on the same thread; popping an empty Stack throws
     * EmptyStackException.
     */
    public static void push(Catalog catalog) {
        catalogs.get().push(catalog);
    }

    public static Catalog pop() {
        return catalogs.get().pop();
    }

    /**
     * Creates a pool with the {@link Source} as a contained items.
     */
    public static Pool<Source> pool(String name) {
        return new Pool<Source>(name, Source.class);
    }

    /**
     * An IllegalArgumentException from the catalog is treated as "no keys"; other exceptions reach
     * the caller.
     */
    public static List<String> keys(String name) {
        Stack<Catalog> stack = catalogs.get();
        try {
            return stack.isEmpty()
                    ? DEFAULT_CATALOG.keys(name)
                    : stack.peek().keys(name);
        } catch (IllegalArgumentException ignored) {
            return Collections.emptyList();
        }
    }
}
