/*
 * At startup, clears cached TOC data and search index entries for the products in the
 * comma-separated reset property, or clears both entirely when "all" is listed.
 */
package com.ibm.kc.cache;

import com.ibm.kc.KCComponent;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.lucene.LuceneKit;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.utils.DiskCache;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductCacheManager implements KCComponent {
	
	private static final Logger LOG = LoggerFactory.getLogger(ProductCacheManager.class);
	
	private static final DiskCache<Toc> CACHE = new DiskCache<Toc>();
	
	@Override
	public String getName() {
		return "ProductCacheManager";
	}

	@Override
	public void start() throws Exception {
		String products = KCConfig.get(KCProperties.PRODUCTS_RESET_ON_STARTUP);
		// split drops trailing empty strings, so a value made only of commas, such as ",,", yields
		// no entries and returns here. Entries are not trimmed, so "a, b" removes " b".
		if (products == null || products.split(",").length == 0) {
			return;
		}
		
		String[] productsArray = products.split(",");
		LOG.info("Reseting diskcache and index for products: {}", products);
		
		if (ArrayUtils.contains(productsArray, "all")) {
			CACHE.reset();
			LuceneKit.deleteAll();
		} else {
			for (String product : productsArray) {
				CACHE.removeSource(product);
				LuceneKit.deleteDocument(product);
			}
		}
	}

	@Override
	public void stop() throws Exception {
	}	
}
