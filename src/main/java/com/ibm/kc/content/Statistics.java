/*
 * Keeps process-wide sets of book keys that installed, failed to install, or are product families,
 * and logs the counts as they change. installedCount sorts a key by taxonomy lookup: valid
 * products go to installedKeys, families to familyKeys, and any other key is only logged. remove
 * takes a key out of the first set that holds it, checked in the order installed, family, failed.
 * Because these are sets, a repeated key counts once. reset clears all three sets and the started
 * flag.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.TaxonomyHelper;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Statistics {
	/**
	 * Static state shared by all callers; every method is synchronized on the class, so reads and
	 * updates do not interleave.
	 */
	private static Set<String> installedKeys = new HashSet<String>();
	private static Set<String> failedKeys = new HashSet<String>();
	private static Set<String> familyKeys = new HashSet<String>();
	private static boolean isStarted = false;
	private final static Logger LOG = LoggerFactory.getLogger(Statistics.class);
	
	public static synchronized void installedCount(String key) {	
		// The product test runs first, so a key passing both taxonomy tests is counted as a book,
		// not a family.
		if(TaxonomyHelper.isValidProduct(key)) {
			installedKeys.add(key);
			LOG.info("BOOK_INFO: Installed a book, key = {}, Installed book count: {}", key, installedKeys.size());
		}
		else if(TaxonomyHelper.isProductFamily(key)) {
			familyKeys.add(key);
			LOG.info("BOOK_INFO: Installed a product family, key = {}, Installed product family count: {}", key, familyKeys.size());
		}
		else {
			LOG.warn("BOOK_INFO: Installed a book not found in taxonomy, key = {}, Installed book count unchanged: {}", key, installedKeys.size());
		}
	}
	
	public static synchronized void remove(String key) {
		if(installedKeys.contains(key)) {
			installedKeys.remove(key);
			LOG.info("BOOK_INFO: Uninstalled a book, key = {}, Installed book count: {}", key, installedKeys.size());
		}
		else if(familyKeys.contains(key)) {
			familyKeys.remove(key);
			LOG.info("BOOK_INFO: Uninstalled a product family, key = {}, Installed product family count: {}", key, familyKeys.size());
		}
		else if(failedKeys.contains(key)) {
			failedKeys.remove(key);
			LOG.info("BOOK_INFO: Removed a book that was failed to be installed, key = {}, Installed book count: {}", key, installedKeys.size());
		} else {
			LOG.warn("BOOK_INFO: {} wasn't counted", key);
		}	
	}

	public static synchronized void failedCount(String key, String cause) {	
		// Failing does not remove the key from installedKeys, so a key can sit in both sets;
		// remove then drops it from installedKeys only.
		failedKeys.add(key);
		LOG.error("BOOK_INFO: Failed to install a book, key = {}, cause : {}", key, cause);
		LOG.info("BOOK_INFO: Book installation failed count is {}", failedKeys.size());
	}
	
	public static synchronized int getProductsInstalled(){
		return installedKeys.size();
	}
	
	public static synchronized int getProductFamiliesInstalled(){
		return familyKeys.size();
	}

	public static synchronized void setStarted(boolean started) {
		isStarted = started;
	}
	
	public static synchronized boolean isStarted(){
		return isStarted;
	}
	
	public static synchronized void reset(){
		installedKeys.clear();
		failedKeys.clear();
		familyKeys.clear();
		isStarted = false;
	}
}
