/*
 * Keeps an in-memory index of products and product families read from a taxonomy DITA map, shared
 * through one singleton. start() registers the singleton with KCConfig as a file change handler,
 * and each add, modify or delete event reparses a file into fresh collections. The volatile fields
 * are then swapped, so static lookups see either the old index or the new one. getObservingFile
 * picks the configured file, or KC_taxonomy.ditamap inside a configured directory, and otherwise
 * the default classpath resource. stop() unregisters the handler and empties the index.
 */
package com.ibm.kc.utils;

import com.ibm.kc.config.FileChangeHandler;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.publish.DTDEntityResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taxonomy helper to access products or product families
 */
public class TaxonomyHelper implements FileChangeHandler {

	private static final String	ATTRIBUTE_CONTENT			= "content";
	private static final String	ATTRIBUTE_KEYS				= "keys";
	private static final String	ATTRIBUTE_NAME				= "name";
	private static final String	ATTRIBUTE_NAVTITLE			= "navtitle";
	private static final String	ATTRIBUTE_PRODUCT			= "product";
	/**
	 * A fixed-size list, so add or remove calls on the collection returned by attributes() throw
	 * UnsupportedOperationException.
	 */
	private static final List<String> ATTRS = Arrays.asList(new String[] { "operatingsystem", "activity", "product", "type" });

	private static final String	CHAR_SPACE					= " ";
	private static final String	ELEMENT_OTHERMETA			= "othermeta";
	private static final String	ELEMENT_SUBJECTDEF			= "subjectdef";
	private static final String	VALUE_FAMILY				= "family";
	private static final String	VALUE_VAL_TYPE				= "val_type";

	/**
	 * All static methods and all file events act on this one instance.
	 */
	private static final TaxonomyHelper INSTANCE = new TaxonomyHelper();
	private static final String			KC_TAXONOMY				= "KC_taxonomy.ditamap";
	private static final Logger			LOG						= LoggerFactory.getLogger(TaxonomyHelper.class);

	public static Collection<String> attributes(){
		return ATTRS;
	}
	
	/**
	 * Gets the name of the product for the given product identifier key
	 * 
	 * @param key
	 *            the unique key of the product
	 * @return product name
	 */
	public static String getProductName(String key) {
		// An unknown key is returned unchanged as its own display name.
		if (INSTANCE.productsMap.containsKey(key)) {
			return INSTANCE.productsMap.get(key);
		}
		return key;
	}

	/**
	 * Checks if a given product identifier is in the family product list
	 * 
	 * @param key
	 *            the unique key of the product family
	 * @return 
	 * 			return true if the key is from family products
	 */
	public static boolean isProductFamily(String key) {
		return INSTANCE.productFamilies.contains(key);
	}

	/**
	 * Check if the product id is valid
	 * 
	 * @return 
	 * 			return true is it's product id
	 */
	public static boolean isValidProduct(String key) {
		return INSTANCE.productsMap.containsKey(key);
	}
	
	/**
	 * Start taxonomy helper to observe file change
	 * 
	 */
	public static void start() {
		// After registration, index updates depend on KCConfig delivering file events. Until one
		// arrives, the collections stay empty.
		KCConfig.addFileChangeHandler(INSTANCE);
	}
	
	/**
	 * Stop taxonomy helper to observe file change
	 * 
	 */
	public static void stop() {
		KCConfig.removeFileChangeHandler(INSTANCE);
		// Clears the current collections in place, so lookups return the raw key and false until a
		// later load replaces them.
		INSTANCE.productsMap.clear();
		INSTANCE.productFamilies.clear();
	}
	
	/**
	 * Volatile so that a swap made by load on an event thread is seen by readers on other threads.
	 */
	private volatile Collection<String>	productFamilies	= new HashSet<String>();
	private volatile Map<String, String>	productsMap		= new HashMap<String, String>();
	
	@Override
	public void fileAdded(File file) {
		LOG.info("Taxonomy file for sitemap {} added.", file.getAbsolutePath());
		// Updates INSTANCE, not this, so the shared index changes whichever object received the
		// event.
		INSTANCE.load(file);
	}

	@Override
	public void fileDeleted(File file) {
		LOG.info("Taxonomy file for sitemap {} deleted.", file.getAbsolutePath());
		// The deleted file is not reparsed. The index is rebuilt from whatever getObservingFile
		// now selects, such as the classpath default.
		INSTANCE.load(getObservingFile());
	}

	@Override
	public void fileModified(File file) {
		LOG.info("Taxonomy file for sitemap {} modified.", file.getAbsolutePath());
		INSTANCE.load(file);
	}

	@Override
	public File getObservingFile() {
		// May return null or a non-existent file. load() checks for that and logs it.
		File file = KCConfig.getAsFile(KCProperties.TAXONOMY_PATH);
		if(file != null && file.isDirectory()) {
			String path = FilenameUtils.normalize(file.getAbsolutePath());
			file = new File(path, KC_TAXONOMY);
		}
		// Falls back when the configured path is missing, is not a regular file, or was a
		// directory without KC_taxonomy.ditamap.
		if(file == null || !file.isFile() || !file.exists()){
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			URL url = classLoader.getResource(KCProperties.TAXONOMY_PATH.DEFAULT);
			if(url != null){
				try{
					// Works only for file: URLs. For any other URL, File(URI) throws and the file
					// chosen above is kept.
					file = new File(url.toURI());
				}catch(URISyntaxException | IllegalArgumentException e){
					// do nothing
				}
				
			}
		}
		return file;
	}
	
	private void load(File file) {
		// The existing index is left untouched when there is no file to read.
		if (file == null || !file.exists()) {
			LOG.error("Taxonomy file not found: {}", file);
			return;
		}

		InputStream inputStream = null;
		try {
			// The new index is built in temporary collections, so a failed parse leaves the
			// previous one in use.
			Map<String, String> tmpProductsMap = new HashMap<String, String>();
			Collection<String> tmpProductFamilies = new HashSet<String>();
			inputStream = new FileInputStream(file);
			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			inFactory.setXMLResolver(DTDEntityResolver.INSTANCE);

			XMLStreamReader reader = inFactory.createXMLStreamReader(inputStream, "UTF-8");
			String localName;

			// Holds the keys of the most recent product subjectdef, and a following othermeta
			// family marker applies to those keys.
			String keys = null;

			// Starts from the reader's current event, the document start, and advances with next()
			// until hasNext() is false. Each START_ELEMENT is checked once.
			while (true) {
				int event = reader.getEventType();
				if (event == XMLStreamConstants.START_ELEMENT) {
					localName = reader.getLocalName();

					// add product
					if (ELEMENT_SUBJECTDEF.equals(localName)) {
						String product = reader.getAttributeValue(null, ATTRIBUTE_PRODUCT);
						// Only subjectdef elements whose product attribute is literally "product"
						// define products.
						if (product != null && ATTRIBUTE_PRODUCT.equals(product)) {
							String title = reader.getAttributeValue(null, ATTRIBUTE_NAVTITLE);
							keys = reader.getAttributeValue(null, ATTRIBUTE_KEYS);
							if (keys != null) { // allow one topic have two or more product keys
								// Keys are split on single spaces. For example, keys="a b" with
								// navtitle="T" maps both a and b to T.
								String[] tokens = keys.split(CHAR_SPACE);
								if (tokens != null) {
									for (String token : tokens) {
										tmpProductsMap.put(token, title);
									}
								}
							}
						}

						// add product family
					} else if (ELEMENT_OTHERMETA.equals(localName)) {
						String name = reader.getAttributeValue(null, ATTRIBUTE_NAME);
						String content = reader.getAttributeValue(null, ATTRIBUTE_CONTENT);

						// A family marker needs name="val_type", content="family" and some earlier
						// product keys. For example, after keys="a b" it adds a and b as families.
						if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(content) && StringUtils.isNotBlank(keys) && VALUE_VAL_TYPE.equals(name)
								&& VALUE_FAMILY.equals(content)) {
							String[] tokens = keys.split(CHAR_SPACE);
							if (tokens != null) {
								for (String token : tokens) {
									if (!tmpProductFamilies.contains(token)) {
										tmpProductFamilies.add(token);
									}
								}
							}
						}
					}
				}

				if (reader.hasNext()) {
					reader.next();
				} else {
					break;
				}
			}

			// The field is reassigned inside the lock on its old value. Readers rely on the
			// volatile write, not on this lock.
			synchronized (productsMap) {
				productsMap = tmpProductsMap;
			}
			synchronized (productFamilies) {
				productFamilies = tmpProductFamilies;
			}

		} catch (Exception e) {
			// Any parse or I/O error is only printed, and the earlier collections stay in place.
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				// The stream is closed on every path, and close errors are ignored.
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

}
