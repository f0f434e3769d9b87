/*
 * Keeps an in-memory key-to-value map stored as infocenter.properties in the sitemap directory.
 * The constructor reads the map and save writes it back. While SitemapConfig.useICMapping() is
 * false, load, put and save do nothing, but get and clear still act on the map.
 */
package com.ibm.kc.sitemap;

import com.ibm.common.core.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoCenterMapping {
	private static final String FILENAME = "infocenter.properties";
	private static final Logger LOG = LoggerFactory
			.getLogger(InfoCenterMapping.class);

	/**
	 * One formatter shared by all instances, used only for the header timestamp written by save.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss z");

	private Map<String, String> infoCenterMap = new HashMap<String, String>();

	public InfoCenterMapping() {
		load();
	}

	public void clear() {
		infoCenterMap.clear();
	}

	public String get(final String key) {
		// A blank key returns null without a map lookup, as does an absent key.
		if (Strings.isNotBlank(key) && infoCenterMap.containsKey(key)) {
			return infoCenterMap.get(key);
		}

		return null;
	}

	public File getFile() {
		String sitemapPath = SitemapUtils.getSitemapPath(false);
		return new File(sitemapPath, FILENAME);
	}

	public void load() {

		if (!SitemapConfig.useICMapping()) {
			return;
		}

		File file = getFile();
		if (file != null && file.isFile() && file.exists()) {
			InputStream in = null;
			Properties properties = new Properties();
			try {
				in = FileUtils.openInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				LOG.error("Cannot load InfoCenterMapping file: {}",
						file.getAbsolutePath(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}

			// If nothing was read (empty or unreadable file), the current map stays as it is;
			// otherwise it is replaced, not merged.
			if (!properties.isEmpty()) {
				infoCenterMap.clear();

				Set<String> keys = properties.stringPropertyNames();
				for (String key : keys) {
					infoCenterMap.put(key, properties.getProperty(key));
				}

			}
		}

	}

	public void put(final String key, final String value) {
		if (Strings.isNotBlank(key) && Strings.isNotBlank(value)
				&& SitemapConfig.useICMapping()) {
			infoCenterMap.put(key, value);
		}
	}

	public void save() {
		if (!SitemapConfig.useICMapping()) {
			return;
		}

		File file = getFile();
		// An empty map deletes the file instead of writing it, so clear followed by save removes
		// the stored mapping.
		if (!infoCenterMap.isEmpty()) {
			PrintWriter writer = null;
			try {
				String time = DATE_FORMAT.format(System.currentTimeMillis());
				writer = new PrintWriter(file);
				writer.println("# Generated on " + time);

				List<String> keys = new ArrayList<String>();
				keys.addAll(infoCenterMap.keySet());
				// Sorting makes repeated saves of the same map differ only in the header line.
				Collections.sort(keys);

				for (String key : keys) {
					String value = infoCenterMap.get(key);
					writer.println(key + " = " + value);
				}

				writer.flush();
			} catch (FileNotFoundException e) {
				LOG.error("Cannot save InfoCenterMapping file: {}",
						file.getAbsolutePath(), e);
			} finally {
				IOUtils.closeQuietly(writer);
			}

		} else {
			if (file != null && file.exists()) {
				FileUtils.deleteQuietly(file);
			}
		}

	}

}
