/*
 * Static accessors over KCConfig search-index settings, plus a process-wide running flag that
 * startup sets and shutdown clears. indexPath resolves the index directory: a blank setting falls
 * back to the default, a relative path is placed under the system temp directory, and a path that
 * neither exists nor can be created writable is replaced by the default name under the temp
 * directory. The cycle and silence settings are read in seconds and returned in milliseconds.
 */
package com.ibm.kc.lucene;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexConfig {

    private static final Logger LOG = LoggerFactory.getLogger(IndexConfig.class);

    private static boolean isRunning = false;

    public static File indexPath() {
        String path = KCConfig.get(KCProperties.INDEX_PATH);
        if (Strings.isBlank(path))
            path = KCProperties.INDEX_PATH.DEFAULT;

        path = path.trim();
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(FileUtils.getTempDirectory(), path);
        }

        // isWritable may call mkdirs, so this check can create a missing directory; a directory
        // that already exists is kept even if it cannot be written.
        if (!file.exists() && !isWritable(file)) {
        	file = new File(FileUtils.getTempDirectory(), KCProperties.INDEX_PATH.DEFAULT);
        }

        return file;
    }
    
    private static boolean isWritable(File file) {
    	return (file.exists() || file.mkdirs()) && file.canWrite();
    }

    public static File indexPath(String name) {
        return new File(indexPath(), name);
    }

    public static long warmerThreshold() {
        return KCConfig.getAsLong(KCProperties.INDEX_WARMER_THRESHOLD);
    }

    public static boolean isAutoIndex() {
    	return KCConfig.isEnabled(KCProperties.INDEX_AUTO);
    }

    public static int maxResult() {
        return KCConfig.getAsInt(KCProperties.HTML_SEARCH_RESULT_LIMIT);
    }

    public static String preCatalog() {
        return KCConfig.get(KCProperties.INDEX_CATALOG);
    }

    public static boolean isDefaultAnd() {
        return "AND".equals(KCConfig.get(KCProperties.KEYWORD_SEARCH_PATTERN));
    }

    public static long indexCycle() {
        // Seconds become milliseconds, e.g. a configured 60 returns 60000.
        return KCConfig.getAsLong(KCProperties.INDEX_CYCLE) * 1000L;
    }
    
    public static boolean isRunning() {
    	return isRunning;
    }
    
    /**
     * Besides setting the flag, the log call runs indexPath, which may create the index directory.
     */
    public static void startup() {
    	LOG.info("Starting index component...");
        isRunning = true;
        LOG.info("Index path: {}", indexPath().getAbsolutePath());
    }
    
    @Deprecated
    public static void startup(Repository r) {
        startup();
    }
    
    public static void shutdown() {
    	LOG.info("Shutting down index component...");
        isRunning = false;
    }
    
    public static long silenceWindow() {
        return KCConfig.getAsLong(KCProperties.INDEX_SILENCE) * 1000L;
    }
    
    public static int maxWorkers() {
    	return KCConfig.getAsInt(KCProperties.INDEX_MAX_WORKERS);
    }

}
