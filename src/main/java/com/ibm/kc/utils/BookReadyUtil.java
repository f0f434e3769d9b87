/*
 * Maps a source identifier to its BookReady cache file by adding a fixed suffix and extension to
 * the source, then handing that name to DiskCache.
 */
package com.ibm.kc.utils;

import java.io.File;

public class BookReadyUtil {
    private static final String BOOK_READY = "BookReady";
    private static final String SLASH = "/";
    private static final String SEPARATOR = "%";
    private static final String EXTENSION = ".properties";

    /**
     * gets cache file for book ready info
     */
    public static File getBookReadyFile(String source) {        
        String cacheKey = getCacheKey(source) + EXTENSION;
        // Every slash becomes %, so "a/b" gives "a%b%BookReady.properties", a single flat file
        // name.
        cacheKey = cacheKey.replaceAll(SLASH, SEPARATOR);
        return DiskCache.obtainCacheFile(cacheKey);
    }

    /**
     * gets cache key string for BookReady
     */
    public static String getCacheKey(String source) {
        return source + SLASH + BOOK_READY;
    }
}
