/*
 * Maps infocenter URLs to product keys and back, using a properties file whose keys are product
 * keys and whose values are comma-separated infocenter URLs. Loading parses the file into new maps
 * and then swaps two shared static structures. The raw properties go from a product key to an
 * infocenter URL. A ternary search trie, keyed by the path after /infocenter/, goes from an
 * infocenter URL to product keys. getFoundIn feeds the URL-to-key transform into TocReuse to find
 * candidate hrefs in a repository. start registers the singleton with KCConfig so that file events
 * reload the mapping; nothing is loaded until a loadProperties overload or a file event runs.
 */
package com.ibm.kc.sitemap;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.FileChangeHandler;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.toc.TocReuse;
import com.ibm.kc.utils.TernarySearchTries;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSSURLMapping implements FileChangeHandler {
	private static final Pattern icSitePattern = Pattern
			.compile("(http://[^/]+/infocenter/[^/]+/[^/]+)/.+");
	private static final GSSURLMapping INSTANCE = new GSSURLMapping();
	private static final Logger LOG = LoggerFactory
			.getLogger(GSSURLMapping.class);
	/**
	 * Product key to its raw comma-separated URL list, read by the key-to-URL methods.
	 */
	private static Properties rawProperties = new Properties();

	/**
	 * Infocenter key (path after /infocenter/, trailing * dropped) to product key, or to several
	 * keys merged when URLs repeat across products.
	 */
	private static TernarySearchTries<String> treeProperties = new TernarySearchTries<String>();

	/**
	 * @param icURL
	 *            http://alias:port/infocenter/PERVASIVE/v12/index.jsp
	 *            http://alias
	 *            /infocenter/clpinfo/v96/index.jsp?topic=/po.system.ctreeplus/
	 *            1303720403387.htm
	 * 
	 * @return clpinfo/v96/*
	 */
	static String extractIcKey(String icURL) {
		int i = icURL.indexOf("/infocenter/");
		if (i < 0) {
			LOG.warn("Found one invalid ic url:[{}]", icURL);
			return null;
		}
		int end = icURL.charAt(icURL.length() - 1);
		if (end == '*') {
			return icURL.substring(i + "/infocenter/".length(), icURL.length() - 1);
		} else {
			LOG.warn("ic url {} didn't contain * at tail", icURL);
			return icURL.substring(i + "/infocenter/".length());
		}
	}

	/**
	 * Returns a new list, so callers may change it without touching the loaded properties.
	 */
	public static Collection<String> getAllProductKeys() {

		List<String> keys = new ArrayList<String>();

		Set<Object> keySet = rawProperties.keySet();
		for (Object key : keySet) {
			keys.add((String) key);
		}
		return keys;
	}

	public static List<String> getFoundIn(String icURL, Repository repo) {

		String kcURL = transform2KCURL(icURL);
		if (Strings.isNotBlank(kcURL)) {
			List<String> foundin = new ArrayList<String>();
			// Splits only at the first ':' or '/', e.g. "SSA SSB:com.x/a.htm" gives sources SSA
			// and SSB and path com.x/a.htm, tried as SSA/com.x/a.htm and then SSB/com.x/a.htm.
			String parts[] = kcURL.split("[:/]", 2);
			String sources[] = parts[0].split(" ");
			String path = parts[1];
			if (sources != null) {
				for (String source : sources) {
					String href = source + "/" + path;
					List<String> matches = TocReuse.getFoundInCandidates(href,
							repo);
					if (!matches.isEmpty()) {
						foundin.addAll(matches);
						// The first source with any candidates wins; later sources are not tried.
						return foundin;
					}
				}
			}

		}

		return Collections.emptyList();
	}

	static String getMappingProductName(String icName) {

		// Exact key lookup, unlike the prefix search in transform2KCURL.
		return treeProperties.get(icName);
	}

	public static void loadProperties(File file) {
		if (file.exists()) {
			try {
				LOG.info("GSS URL mapping loading from {}",
						file.getAbsolutePath());
				loadProperties(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				LOG.error("GSS URL mapping file not found: "
						+ file.getAbsolutePath());
			}
		}
	}

	protected static void loadProperties(InputStream inputStream) {
		try {
			if (inputStream != null) {
				// Everything is built in temporaries and assigned only after the whole stream
				// parses, so an exception leaves the previous mapping in place.
				Properties tmpRawProperties = new Properties();
				TernarySearchTries<String> tmpTreeProperties = new TernarySearchTries<String>();
				tmpRawProperties.load(inputStream);

				Set<Object> keys = tmpRawProperties.keySet();

				for (Object keyObj : keys) {
					String productKey = (String) keyObj;
					String value = tmpRawProperties.getProperty(productKey);

					// one product key can relate to one or multiple ic urls.
					String icURLs[] = value.split(",");

					for (String url : icURLs) {
						if (Strings.isBlank(url)) {
							continue;
						}
						url = url.trim();
						String icKey = extractIcKey(url);
						if (Strings.isNotBlank(icKey)) {
							// Two product keys listing the same infocenter URL share one trie
							// entry, combined by mergeTokens; getFoundIn and transform2KCURL2 read
							// that value as space-separated.
							if (tmpTreeProperties.has(icKey)) {
								String oldProductKey = tmpTreeProperties
										.get(icKey);
								String mergedProductKey = TocClassificationHelper
										.mergeTokens(productKey, oldProductKey);
								tmpTreeProperties.put(icKey, mergedProductKey);
							} else {
								tmpTreeProperties.put(icKey, productKey);
							}
						}
					}

				}

				// after parsing the files, assigned to the current objects.
				synchronized (rawProperties) {
					rawProperties = tmpRawProperties;
				}

				synchronized (treeProperties) {
					treeProperties = tmpTreeProperties;
				}

			}

		} catch (Exception e) {
			LOG.error("find error:", e);
		} finally {
			// The stream is closed here whether or not parsing succeeded, so callers must not
			// reuse it.
			IOUtils.closeQuietly(inputStream);
		}

	}

	public static void loadProperties(String path) {
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		LOG.info("GSS URL mapping loading from {}", classLoader.getResource(path));
		InputStream inputStream = classLoader.getResourceAsStream(path);
		if (inputStream != null) {
			loadProperties(inputStream);
		} else {
			LOG.error("Error loading mapping file: " + path);
		}
	}

	@Deprecated()
	public static String mapToIcName(final String product) {
		return mapToIcPrefix(product);
	}

	@Deprecated()
	public static String mapToIcPattern(final String product) {
		return mapToIcPrefix(product);
	}

	public static String mapToIcPrefix(String sourceName) {
		String prefix = rawProperties.getProperty(sourceName);
		if (!Strings.isBlank(prefix)) {
			if (prefix.indexOf(',') != -1) {
				String[] tokens = prefix.split(",");
				if (tokens != null && tokens.length > 1) {
					prefix = tokens[0];

					if (!prefix.endsWith("*")) {
						int slashIndex = prefix.lastIndexOf("/");
						if (slashIndex > 0) {
							prefix = prefix.substring(0, slashIndex + 1) + "*";
						}
					}
				}
			}
		}
		return prefix;

	}

	public static void start() {
		// Only registers for file events; call a loadProperties overload to get an initial
		// mapping.
		KCConfig.addFileChangeHandler(INSTANCE);
	}

	public static void stop() {
		KCConfig.removeFileChangeHandler(INSTANCE);
		rawProperties.clear();
		// The trie stays null until loadProperties runs again.
		treeProperties = null;
	}

	public static String transform2ICURL(String product, String path) {
		return transform2ICURL(product, path, null);
	}

	public static String transform2ICURL(String product, String path,
			String homepage) {
		String icURLs = rawProperties.getProperty(product);
		if (Strings.isBlank(icURLs)) {
			return null;
		} else {
			/*
			 * The first matched substring will be used. If there are multiple
			 * substrings that can be matched, users have to adjust the order of
			 * them by themselves to use the target substring.
			 */
			Matcher m = icSitePattern.matcher(icURLs);
			if (m.find() && m.groupCount() == 1) {
				if (!Strings.isBlank(homepage)
						&& homepage.endsWith(path)) {
					return m.group(1) + "/index.jsp";
				} else {
					if (path != null && path.endsWith(".dita")) {
						// replace changes every ".dita" in the path, not only the extension.
						path = path.replace(".dita", ".htm");
					}
					return m.group(1) + "/topic/" + path;
				}
			} else {
				return null;
			}
		}
	}

	public static String transform2KCURL(String originalURL) {

		if (originalURL != null) {
			int i = originalURL.indexOf("/infocenter/");
			String relativePath = originalURL.substring(i + "/infocenter/"
					.length());
			String productKey = null;

			// The key is used only if has() confirms it is stored; if it resolves to clpinfo/v96/
			// with product P, ".../infocenter/clpinfo/v96/topic/com.x/a.htm" gives P:com.x/a.htm,
			// and a URL without topic/ gives P:/.
			String key = treeProperties.longestPrefix(relativePath);
			if (treeProperties.has(key)) {
				productKey = treeProperties.get(key);
			}

			if (Strings.isNotBlank(productKey)) {
				int t = relativePath.indexOf("topic/");
				if (t >= 0) {
					return productKey + ":"
							+ relativePath.substring(t + "topic/".length());
				} else {
					return productKey + ":/";
				}
			}
		}

		return null;
	}

	public static String transform2KCURL2(String originalURL) {

		if (originalURL != null) {
			int i = originalURL.indexOf("/infocenter/");
			String relativePath = originalURL.substring(i + "/infocenter/"
					.length());
			String productKey = null;

			String key = treeProperties.longestPrefix(relativePath);
			if (treeProperties.has(key)) {
				productKey = treeProperties.get(key);
			}

			if (Strings.isNotBlank(productKey)) {
				// Keeps only the first of merged product keys, so the result names one product.
				productKey = productKey.split(" ", 2)[0];

				int t = relativePath.indexOf("topic/");
				if (t >= 0) {
					return productKey + ":"
							+ relativePath.substring(t + "topic/".length());
				} else {
					return productKey + ":/";
				}
			}
		}

		return null;
	}

	@Override
	public void fileAdded(File file) {
		LOG.info("GSS URL mapping file {} added.", file.getAbsolutePath());
		loadProperties(file);
	}

	@Override
	public void fileDeleted(File file) {
		LOG.info("GSS URL mapping file {} deleted.", file.getAbsolutePath());
		// The deleted file cannot be read, so the mapping is reloaded from the configured file or
		// the classpath default.
		loadProperties(getObservingFile());
	}

	@Override
	public void fileModified(File file) {
		LOG.info("GSS URL mapping file {} modified.", file.getAbsolutePath());
		loadProperties(file);
	}

	@Override
	public File getObservingFile() {
		File file = KCConfig.getAsFile(KCProperties.GSS_URL_MAPPING);
		// If no usable configured file exists, it falls back to the classpath default; if that is
		// absent or not a file URI, the configured value is returned as is.
		if (file == null || !file.isFile() || !file.exists()) {
			ClassLoader classLoader = Thread.currentThread()
					.getContextClassLoader();
			URL url = classLoader
					.getResource(KCProperties.GSS_URL_MAPPING.DEFAULT);
			if (url != null) {
				try {
					file = new File(url.toURI());
				} catch (URISyntaxException e) {
					LOG.error("Error locating mapping file: {}", url);
				}
			}
		}
		return file;
	}

}
