/*
 * Reports a lost connection only when both the configured home directory and the disk cache root
 * are missing; if either exists it returns false.
 */
package com.ibm.kc.content;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.utils.DiskCache;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionChecker {
	
	private static final Logger LOG = LoggerFactory.getLogger(ConnectionChecker.class);

	public static boolean isConnectionLost(){
		File home = new File(KCConfig.getKCHome());
		File cache = DiskCache.getDiskCacheRoot();
		
		boolean isLost = !home.exists() && !cache.exists();
		if (isLost){
			LOG.warn("KC_HOME and diskcache cannot be found!");
		}
		
		return isLost;
	}
}
