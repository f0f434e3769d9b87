/*
 * Keeps an in-memory lookup of product codes to display names, plus the set of codes that are
 * product families, built from a DITA taxonomy map. start registers the single shared instance
 * with KCConfig as a file-change handler. Each add, modify or delete notification reparses a file
 * through load, which fills fresh collections and then replaces the fields, so the static queries
 * see one complete collection rather than a half-filled one. stop unregisters the handler and
 * empties both collections, after which every product looks unknown until the next load.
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
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyHelper implements FileChangeHandler {
	
	private static final String ATTRIBUTE_CONTENT = "content";
	
	private static final String ATTRIBUTE_KEYS = "keys";
	
	private static final String ATTRIBUTE_NAME = "name";

	private static final String ATTRIBUTE_NAVTITLE = "navtitle";
	
	private static final String ATTRIBUTE_PRODUCT = "product";
	
	/**
	 * Returned as is by attributes(); Arrays.asList gives a fixed-size list, so callers cannot add
	 * or remove names.
	 */
	private static final List<String> ATTRS = Arrays.asList("operatingsystem",
			"activity", "product", "type");
	
	private static final String CHAR_SPACE = " ";
	
	private static final String ELEMENT_OTHERMETA = "othermeta";
	
	private static final String ELEMENT_SUBJECTDEF = "subjectdef";
	
	private static final String VALUE_FAMILY = "family";
	
	private static final String VALUE_VAL_TYPE = "val_type";
	
	/**
	 * Single instance whose collections back the static queries; it is also the object registered
	 * with KCConfig.
	 */
	private static final TaxonomyHelper INSTANCE = new TaxonomyHelper();
	
	private static final String KC_TAXONOMY = "KC_taxonomy.ditamap";

	/**
	 * Returns the attributes supported in the taxonomy
	 * 
	 * @return the attributes supported in the taxonomy
	 */
	public static Collection<String> attributes() {
		return ATTRS;
	}
	
	/**
	 * Returns the full product name based on the <tt>key</tt>
	 * 
	 * @param key
	 *            the product code
	 * @return the full product name, or <tt>key</tt> itself if it is unknown
	 */
	public static String getProductName(String key) {
		// An unknown code, including null, falls through and is returned unchanged, while a code
		// mapped to a missing navtitle returns null.
		if( INSTANCE.productsMap.containsKey(key) ) {
			return INSTANCE.productsMap.get(key);
		}
		return key;
	}
	
	public static boolean isProductFamily(String key) {
		return INSTANCE.productFamilies.contains(key);
	}
	
	public static boolean isValidProduct(String key) {
		return INSTANCE.productsMap.containsKey(key);
	}
	
	//lifecycle
	
	/**
	 * Start the helper
	 */
	public static void start() {
		KCConfig.addFileChangeHandler(INSTANCE);
	}
	
	/**
	 * Stop the helper
	 */
	public static void stop() {
		KCConfig.removeFileChangeHandler(INSTANCE);
		INSTANCE.productsMap.clear();
		INSTANCE.productFamilies.clear();
	}
	

	private static final Logger LOG = LoggerFactory.getLogger(TaxonomyHelper.class);
	
	/**
	 * volatile so that a reference replaced by load on a notification thread is seen by readers on
	 * other threads.
	 */
	private volatile Collection<String> productFamilies = new HashSet<String>();
	
	private volatile Map<String, String> productsMap = new HashMap<String, String>();

	@Override
	public void fileAdded(File file) {
		LOG.info("Taxonomy file for sitemap {} added.", file.getAbsolutePath());
		INSTANCE.load(file);
	}
	
	@Override
	public void fileDeleted(File file) {
		LOG.info("Taxonomy file for sitemap {} deleted.",
				file.getAbsolutePath());
		// The deleted file is not reloaded; the observed location is resolved again, which may
		// fall back to the bundled default taxonomy on the classpath.
		INSTANCE.load(getObservingFile());
	}

	@Override
	public void fileModified(File file) {
		LOG.info("Taxonomy file for sitemap {} modified.",
				file.getAbsolutePath());
		INSTANCE.load(file);
	}
	
	@Override
	public File getObservingFile() {
		File file = KCConfig.getAsFile(KCProperties.TAXONOMY_PATH);
		// A configured directory resolves to the fixed map name inside it, e.g. /data/tax becomes
		// /data/tax/KC_taxonomy.ditamap.
		if (file != null && file.isDirectory()) {
			String path = FilenameUtils.normalize(file.getAbsolutePath());
			file = new File(path, KC_TAXONOMY);
		}
		
		// A configured path that is absent, missing or not a regular file falls back to the
		// classpath resource named by the property's default value.
		if (file == null || !file.isFile() || !file.exists()) {
			
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader(); 
			URL url = classLoader.getResource(KCProperties.TAXONOMY_PATH.DEFAULT); 
			if (url != null) {
				try {
					// File(URI) rejects URIs that are not plain file URIs, such as a resource
					// packed in a jar; the configured file is then returned as is, and load may
					// report it as not found.
					file = new File(url.toURI());
				} catch (URISyntaxException | IllegalArgumentException e) {
					// keep the configured file
				}
			} 
		}

		return file;
	}
	
	private void load(File file) {
		// Nothing to read leaves the current collections untouched.
		if( file==null || !file.exists() ) {
			LOG.error( "Taxonomy file not found: {}", file );
			return;
		}
		
		InputStream inputStream = null;
		try {
			// Results go into new collections first, so a parse failure part way through leaves
			// the previous data in place.
			Map<String, String> tmpProductsMap = new HashMap<String, String>();
			Collection<String> tmpProductFamilies = new HashSet<String>();
		
			inputStream = new FileInputStream(file);

			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			inFactory.setXMLResolver(DTDEntityResolver.INSTANCE);
			XMLStreamReader  reader = inFactory.createXMLStreamReader(inputStream, "UTF-8");
			// keys survives across elements: it holds the keys attribute of the most recent
			// product subjectdef (null if it had none), and a later othermeta with name val_type
			// and content family marks those keys as families.
			String keys = null;
			while (true) {
				// The current event is checked before advancing, so the event the reader starts on
				// is examined too; the loop ends once hasNext is false.
				if (XMLStreamReader.START_ELEMENT == reader.getEventType()) {
					
					String localName = reader.getLocalName();
					if (ELEMENT_SUBJECTDEF.equals(localName) ) {
						String product = reader.getAttributeValue(null, ATTRIBUTE_PRODUCT);
						
						// Only subjectdef elements whose product attribute is literally product
						// are recorded.
						if (product != null && "product".equals(product) ) {
							String title = reader.getAttributeValue(null, ATTRIBUTE_NAVTITLE);
							
							keys = reader.getAttributeValue(null, ATTRIBUTE_KEYS);
							if (keys != null) {
								// Each space-separated key maps to the same navtitle, e.g.
								// keys="ABC XYZ" gives ABC and XYZ that title; two adjacent spaces
								// yield an empty-string key, and a repeated key keeps the last
								// title seen.
								for (String token : keys.split(CHAR_SPACE) ) {
									tmpProductsMap.put(token, title);
								}
							}
						}
						
					} else if(ELEMENT_OTHERMETA.equals(localName) ) {
						String name = reader.getAttributeValue(null, ATTRIBUTE_NAME);
						String content = reader.getAttributeValue(null, ATTRIBUTE_CONTENT);
						
						if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(content) && StringUtils.isNotBlank(keys)
								&& VALUE_VAL_TYPE.equals(name)
								&& VALUE_FAMILY.equals(content)   ) {
							for (String token :  keys.split(CHAR_SPACE)) {
								if (!tmpProductFamilies.contains(token)) {
									tmpProductFamilies.add(token);
								}
							}
						}
					}
				}
				
				if( !reader.hasNext() ) {
					break;
				}
				reader.next();
			}
			synchronized( productsMap ) {
				productsMap = tmpProductsMap;
			}
			
			synchronized( productFamilies ) {
				productFamilies = tmpProductFamilies;
			}	
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( inputStream != null ) {
				IOUtils.closeQuietly( inputStream );
			}
		}
	}

}
