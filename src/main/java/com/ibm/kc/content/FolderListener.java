/*
 * Turns configuration .properties files reported by a folder monitor into repository installs and
 * removals. add reads the file and derives a product key. It resolves the path relative to the
 * file's folder and installs the content, then installs each compound sub-product named by toc.*
 * entries under the same path, with the parent book. The names map records which keys each file
 * registered. getMonitoredFile consults it across all monitors so that an existing file keeps its
 * claim on a key, and remove uninstalls only the keys that no other file still registers. update
 * is remove followed by add.
 */
package com.ibm.kc.content;

import com.ibm.common.collect.Collections3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class FolderListener.
 */
class FolderListener implements FolderMonitor.Listener {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(FolderListener.class);

	/** The names. */
	private final Map<File, List<String>> names = new HashMap<File, List<String>>();

	/** The repo. */
	private final Repository repo;

	/**
	 * Instantiates a new folder listener.
	 *
	 * @param repo the repo
	 */
	public FolderListener(Repository repo) {
		this.repo = repo;
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.content.FolderMonitor.Listener#add(java.io.File)
	 */
	public void add(File file) {
		LOG.info("Configuration file added: {}", file);
		Properties props = toProperties(file);

		// The key comes from product, else name, else the file's base name; for example,
		// docs.properties with neither property gives "docs". The warning is skipped for
		// kc.properties.
		String key = props.getProperty("product");
		if (key == null) {
			key = props.getProperty("name");
			if (key == null || key.trim().length() == 0) {
				if (!"kc.properties".equals(file.getName())) {
					LOG.warn("No product or name property found in {}, please correct it!", file.getPath());
				}
				key = FilenameUtils.getBaseName(file.getName()).trim();
			} else {
				key = key.trim();
			}
		} else {
			key = key.trim();
		}

		String path = props.getProperty("path");
		path = path != null ? path.trim() : path;
		// A relative path is resolved against the configuration file's folder; with no path
		// property the result is null and the default install is skipped.
		path = concatAndNormalize(file.getParentFile().getAbsolutePath(), path);

		// install the default
		if (path != null) {
			LOG.info("Found new content source at: {}", path);

			// If another file registered this key and still exists, the whole add stops, compound
			// sub-products included. If that file is gone, its monitor is refreshed first so its
			// content is removed before this file claims the key.
			File existConfigFile = FolderMonitor.getMonitoredFile(key, repo.getAllMonitors());

			if (existConfigFile == null || existConfigFile.equals(file)) {
				addKey(file, key);
			} else {
				if (existConfigFile.exists()) {
					LOG.warn("Product key: {} has already been used in configuration file: {}", key, existConfigFile);
					return;
				} else {
					LOG.info("Refresh obsolete file: {} first.", existConfigFile.getAbsolutePath());
					FolderMonitor.refreshFileMonitor(repo.getAllMonitors(), existConfigFile);
					addKey(file, key);
				}
			}
			repo.installContent(key, new File(path), props, file.lastModified());
		}

		// install any compound ones
		String productsValue = props.getProperty("products");
		if (productsValue != null && productsValue.length() > 0) {
			// The products value is built by toProperties from toc.* keys; a conflict on one
			// sub-product skips only that sub-product, via continue.
			String[] products = productsValue.split(",");
			if(products.length > 0) {
				LOG.info("Compound configuration file added: {}, it will cause {} sub-products installation", file, products.length);
			}
			for (String subProduct : products) {
				subProduct = subProduct != null ? subProduct.trim() : subProduct;
				File existConfigFile = FolderMonitor.getMonitoredFile(subProduct, repo.getAllMonitors());
				if (existConfigFile == null || existConfigFile.equals(file)) {
					addKey(file, subProduct);
				} else {
					if (existConfigFile.exists()) {
						LOG.warn("Product key: {} has already been used in configuration file: {}", subProduct, existConfigFile);
						continue;
					} else {
						LOG.info("Refresh obsolete file: {} first.", existConfigFile.getAbsolutePath());
						FolderMonitor.refreshFileMonitor(repo.getAllMonitors(), existConfigFile);
						addKey(file, subProduct);
					}
				}

				// Each sub-product gets only product, path, its own toc and, if the parent is
				// private, its roles; no other parent properties are passed on.
				Properties subProductProperties = new Properties();
				subProductProperties.put("product", subProduct);
				subProductProperties.put("path", path);
				String subProductToc = props.getProperty("toc." + subProduct);
				subProductToc = subProductToc != null ? subProductToc.trim() : subProductToc;
				subProductProperties.put("toc", subProductToc);

				inheritSecurityRoles(props, subProductProperties);

				repo.installContent(subProduct, new File(path), subProductProperties, file.lastModified(),
						repo.getBook(key));
			}
		}
	}

	/**
	 * Adds the key.
	 *
	 * @param file the file
	 * @param key the key
	 */
	private void addKey(File file, String key) {
		// Keys are appended without a duplicate check, so update relies on remove clearing this
		// file's list before add runs again.
		List<String> keys = names.get(file);
		if (keys == null) {
			keys = new ArrayList<String>();
			keys.add(key);
			names.put(file, keys);
		} else {
			keys.add(key);
		}
	}

	/**
	 * Inherit security roles.
	 *
	 * @param props the props
	 * @param subProductProp the sub product prop
	 */
	private void inheritSecurityRoles(Properties props, Properties subProductProp) {
		// add the private and roles to the sub products
		if ("yes".equals(props.get("private"))) {
			// The parent is marked "yes" by toProperties whenever it has any roles.* key; every
			// such key is copied to the sub-product.
			subProductProp.put("private", "yes");
			Enumeration<?> names = props.propertyNames();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				if (key.startsWith("roles.")) {
					subProductProp.put(key, props.getProperty(key));
				}
			}
		}
	}

	/**
	 * Concat and normalize.
	 *
	 * @param base the base
	 * @param path the path
	 * @return the string
	 */
	private String concatAndNormalize(String base, String path) {
		String ans = null;
		if (path != null) {
			// FilenameUtils.concat lets an absolute path replace the base, and it returns null
			// when the path cannot be normalized. For example, base /kc/conf with path ../books/a
			// gives /kc/books/a, using forward slashes.
			ans = FilenameUtils.concat(base, path);
			if (ans != null) {
				ans = FilenameUtils.normalizeNoEndSeparator(ans, true);
			}
		}
		return ans;
	}

	/**
	 * Convert the file to a map of parameters for repository.register().
	 *
	 * @param file     a properties file pointing at a help
	 * @return the parameters for the registered help
	 */
	private Properties toProperties(File file) {
		// If loading fails the properties stay empty, so add falls back to the file name for the
		// key, finds no path and installs nothing.
		Properties props = new Properties();
		FileInputStream in = null;
		boolean isPrivate = false;

		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException e) {
			LOG.warn("Failed to load configuration file: {}", file);
			LOG.debug("Stacktrace:", e);
		} finally {
			IOUtils.closeQuietly(in);
		}

		StringBuilder products = new StringBuilder();
		Enumeration<?> names = props.propertyNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();

			// The prefix "toc." is four characters long, so toc.a and toc.b append ",a,b" in
			// property-enumeration order, and substring(1) below turns this into "a,b".
			if (key.startsWith("toc.")) {
				products.append(',').append(key.substring(4));
			} else if (!isPrivate && key.startsWith("roles.")) {
				isPrivate = true;
			}
		}

		if (products.length() > 0) {
			LOG.info("Found solution content: {}", file);
			props.setProperty("products", products.substring(1));
		}

		if (isPrivate) {
			LOG.info("Found private content: {}", file);
			props.setProperty("private", "yes");
		}

		return props;
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.content.FolderMonitor.Listener#update(java.io.File)
	 */
	public void update(File file) {
		LOG.info("Configuration file changed: {}", file);
		// Removing first clears this file's keys and uninstalls content no other file registers,
		// so add starts from an empty list for the file.
		remove(file);
		add(file);
	}

	/**
	 * Gets the config file.
	 *
	 * @param key the key
	 * @return the config file
	 */
	File getConfigFile(String key) {
		// The first file whose list contains the key is returned; if several files list it, which
		// one comes first depends on HashMap order.
		Set<Map.Entry<File, List<String>>> nameSet = names.entrySet();

		for (Map.Entry<File, List<String>> entry : nameSet) {
			File f = entry.getKey();
			List<String> keys = entry.getValue();
			if (keys != null && keys.contains(key)) {
				return f;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.content.FolderMonitor.Listener#done()
	 */
	public void done() {
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.content.FolderMonitor.Listener#remove(java.io.File)
	 */
	public void remove(File file) {
		// ignore remove when connection lost
		if (ConnectionChecker.isConnectionLost()) {
			// While the connection is lost, the names entry is kept, so this file's content stays
			// installed.
			LOG.warn("KC_HOME and diskcache cannot be found, skip removing file: {}", file.getAbsoluteFile());
			return;
		}
		LOG.info("Configuration file removed: {}", file);
		// The entry is removed before flattening, so allKeys holds only the keys of other files.
		List<String> keys = names.remove(file);
		// only remove content registered for this file
		if (keys != null) {
			// don't remove if there exists other same ID content in other sources
			Collection<String> allKeys = Collections3.flatten(names.values());
			if(keys.size() > 1) {
				LOG.info("Compound configuration file removed: {}, it will cause {} sub-products uninstallation", file, keys.size());
			}
			for (String key : keys) {
				// A key shared with another file stays installed; for example, if files A and B
				// both register x, removing A keeps x.
				if (key != null && !allKeys.contains(key)) {
					repo.removeContent(key);
				}
			}
		}
	}
}
