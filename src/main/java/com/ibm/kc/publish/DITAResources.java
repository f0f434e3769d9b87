/*
 * Finds the newest local ditabase JAR on the classpath once, when the class loads, and serves DTD
 * and schema resources from it. loadDITA picks the JAR by the version in its file name, and the
 * static block builds a resolver and a catalog over that file. findResource matches catalog keys
 * by path suffix through findResources, then opens the chosen key through the resolver. If no JAR
 * is found, class initialization throws.
 */
package com.ibm.kc.publish;

import com.ibm.common.core.Preconditions;
import com.ibm.common.core.Strings;
import com.ibm.kc.utils.Pools;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to locating the DITA resources from DITABASE JAR.
 */
final class DITAResources {

	private static final Logger logger = LoggerFactory.getLogger(DITAResources.class);
	/**
	 * Class that sits in the ditabase JAR; each copy of it on the classpath names one candidate
	 * JAR.
	 */
	private static final String HOOK = "com/ibm/bluegrass/ditabase/Locator.class";
	/**
	 * Groups 2 and 3 capture version and release; an unversioned JAR name leaves them null, which
	 * NumberUtils.toInt turns into 0.
	 */
	private static final Pattern DITABASE_JAR = Pattern.compile(".*bluegrass.ditabase(|-(\\d+).(\\d+)(|-SNAPSHOT)).jar!/" + HOOK);

	private final static Sources.Resolver resolver;
	private final static Pools.Catalog catalog;
	private static final URL baseURL;
	static {
		// baseURL must be set first, because the resolver and the catalog are both built over the
		// file it points to.
		baseURL = loadDITA();
		File base = FileUtils.toFile(baseURL);
		resolver = ZipSource.ZipResolver.create(base);
		catalog = ZipSource.ZipCatalog2.create(base);
	}

	static URL loadDITA() {
		try {
			ClassLoader loader = DITAResources.class.getClassLoader();
			Collection<URL> urls = Collections.list(loader.getResources(HOOK));
			Preconditions.checkArgument(urls.size() > 0, "Missing DITA resource JAR: com.ibm.bluegrass.ditabase.jar");
			if (urls.size() > 1)
				logger.info("Multiple DITA resource JARs are found in classpath.");
			URL result = null;
			int version = -1, release = -1;
			for (URL url : urls) {
				String filename = url.getFile();
				Matcher match = DITABASE_JAR.matcher(filename);
				if (match.matches()) {
					// Only file: URLs are kept, since the JAR is later opened as a local File.
					if (!filename.startsWith("file:/")) {
						logger.debug("Skip remote DITA resource JAR: {}", url);
						continue;
					}
					int v = NumberUtils.toInt(match.group(2));
					int r = NumberUtils.toInt(match.group(3));
					// The highest version wins, then the highest release; on equal numbers the
					// first one found is kept.
					if ((v > version) || (v == version && r > release)) {
						result = new URL(filename.substring(0, filename.length() - HOOK.length() - 2));
						version = v;
						release = r;
					}
				}
			}
			Preconditions.checkNotNull(result, "No valid DITA resource JAR.");
			logger.info("Found latest DITA resource JAR at {}", result);
			return result;
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to locate DITA resources JAR.", e);
		}
	}

	public static URL loadResource(String path) {
		try {
			// Builds a jar: URL into the base JAR, e.g. /dtd/topic.dtd gives
			// jar:file:/lib/x.jar!/dtd/topic.dtd, without checking that the entry exists.
			return new URL(String.format("jar:%s!/%s", baseURL, Strings.removeHead(path, "/")));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Opens a resource by its exact path using the <code>resolver</code> of the DITA resource JAR.
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static InputStream openResource(String path) throws IOException {
		return resolver.resolve(path).openInputStream();
	}

	/**
	 * Finds a resource using the <code>catalog</code> of the DITA resource JAR. If nothing matches,
	 * the leading path segment is dropped and the lookup is retried.
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static InputStream findResource(String path) throws IOException {
		// Asks for two matches only to detect ambiguity; the first one is used either way.
		String[] candidates = findResources(path, 2);
		if (candidates.length == 0) {
			int idx = path.indexOf('/');
			// Drops one leading segment per retry, so a/b/c.dtd is tried as b/c.dtd and then
			// c.dtd, failing once no slash is left.
			if (idx < 0)
				throw new FileNotFoundException("Resource not found: " + path);
			return findResource(path.substring(idx + 1));
		}
		if (candidates.length > 1) {
			logger.warn("Multiple entities found for {}", path);
			logger.debug("Resolved entity is {}", candidates[0]);
			logger.debug("Other candidates is {}...", candidates[1]);
		}
		logger.debug("Loading resource: {}", candidates[0]);
		return resolver.resolve(candidates[0]).openInputStream();
	}

	/**
	 * Find up to <code>limit</code> resources from catalog.
	 * 
	 * @param path
	 * @param limit maximum number of resources to be found from catalog, inclusive.
	 * @return
	 */
	public static String[] findResources(String path, int limit) {
		Preconditions.checkArgument(limit >= 0);
		Collection<String> candidates = new ArrayList<String>();
		String postfix = "/" + path;
		for (String key : catalog.keys(null)) {
			// A key matches when it equals path or ends in /path, so c.dtd matches a/c.dtd but not
			// a/bc.dtd.
			if (key.equals(path) || key.endsWith(postfix)) {
				candidates.add(key);
				if (candidates.size() >= limit)
					break;
			}
		}
		return candidates.toArray(new String[candidates.size()]);
	}

}
