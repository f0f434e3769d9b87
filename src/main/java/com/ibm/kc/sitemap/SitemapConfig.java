package com.ibm.kc.sitemap;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;

/**
 * Reads & writes Sitemap configuration
 */
public class SitemapConfig {

	/**
	 * Interval at which the builder is executed
	 */
	public static int getInterval() {
		return KCConfig.getAsInt(KCProperties.SITEMAP_PREBUILDER_INTERVAL);
	}

	/**
	 * Use custom url prefix for all locations in a sitemap.
	 */
	public static String getKCUrlPrefix() {
		return KCConfig.get(KCProperties.SITEMAP_KC_URLPREFIX);
	}

	public static String getSitemapPath() {
		return KCConfig.get(KCProperties.SITEMAP_PATH);
	}

	/**
	 * Reads a different key from getKCUrlPrefix, so the two prefixes are set independently.
	 */
	public static String getSitemapUrlPrefix() {
		return KCConfig.get(KCProperties.SITEMAP_URLPREFIX);
	}

	public static boolean isEnabled() {
		return KCConfig.isEnabled(KCProperties.SITEMAP_PREBUILDER_ENABLED);
	}

	public static void setEnabled(boolean isEnabled) {
		KCConfig.set(KCProperties.SITEMAP_PREBUILDER_ENABLED, isEnabled);
	}

	/**
	 * Stored under the key getInterval reads; no range check is made here.
	 */
	public static void setInterval(int interval) {
		KCConfig.set(KCProperties.SITEMAP_PREBUILDER_INTERVAL, interval);
	}

	/**
	 * Writes the key getSitemapPath reads, so a later read returns this path.
	 */
	public static void setPath(String path) {
		KCConfig.set(KCProperties.SITEMAP_PATH, path);
	}

	public static void setUseICMapping(boolean useIcMapping) {
		KCConfig.set(KCProperties.SITEMAP_IC_MAPPING, useIcMapping);
	}

	/**
	 * Whether sitemap locations are mapped to IC URLs
	 */
	public static boolean useICMapping() {
		return KCConfig.getAsBoolean(KCProperties.SITEMAP_IC_MAPPING);
	}
}
