/*
 * Watches kc.properties in the KC home directory and, when it is added, modified or deleted,
 * reloads the configuration through KCConfig and then notifies registered listeners. After any
 * reload, each listener gets one propertyChanged call for every property name it reports, whether
 * or not that value changed. notifyListeners(String) instead reaches only the listeners that
 * report the given name.
 */
package com.ibm.kc.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KCPropertiesFileChangeHandler implements FileChangeHandler {

	private static final Logger LOG = LoggerFactory
			.getLogger(KCPropertiesFileChangeHandler.class);
	private List<KCPropertiesChangeListener> listeners = new ArrayList<KCPropertiesChangeListener>();

	/**
	 * Null is ignored, and a listener already in the list is not added again, so it gets each
	 * notification once.
	 */
	protected void addChangeListener(KCPropertiesChangeListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Executed if kc.properties was added.
	 * 
	 * @param file
	 *            The kc.properties file
	 */
	public void fileAdded(File file) {
		LOG.info("KC configuration file {} added.", file.getAbsolutePath());
		KCConfig.loadProperties(file.getAbsolutePath());

		notifyListeners();
	}

	/**
	 * Executed when kc.properties is deleted.
	 * 
	 * @param file
	 *            The kc.properties file
	 */
	public void fileDeleted(File file) {
		LOG.info("KC configuration file {} deleted,", file.getAbsolutePath());
		KCConfig.loadProperties();

		notifyListeners();
	}

	/**
	 * Executed, when kc.properties is modified. In this case we reload the
	 * complete configuration and send appropriate notification messages for
	 * all properties.
	 * 
	 * @param file
	 *            The kc.properties file.
	 */
	public void fileModified(File file) {
		LOG.info("KC configuration file {} changed.", file.getAbsolutePath());
		KCConfig.loadProperties(file.getAbsolutePath());

		notifyListeners();
	}

	public File getObservingFile() {
		// Returns null after logging an error when the KC home is not set, leaving no file to
		// watch.
		final String KCHome = KCConfig.getKCHome();
		if (KCHome != null) {
			File kcProperties = new File(KCHome, "kc.properties");
			return kcProperties;
		} else {
			LOG.error("###### KC_HOME not defined!!! ######");
		}

		return null;

	}

	private void notifyListeners() {
		Iterator<KCPropertiesChangeListener> it = listeners.iterator();
		while (it.hasNext()) {
			KCPropertiesChangeListener listener = it.next();
			// A listener that returns null is skipped and gets no calls.
			String[] properties = listener.getKCProperties();

			if (properties != null) {
				for (String property : properties) {
					listener.propertyChanged(property);
				}
			}
		}
	}

	
	protected void notifyListeners(String property) {		
		Iterator<KCPropertiesChangeListener> it = listeners.iterator();
		while (it.hasNext()) {
			KCPropertiesChangeListener listener = it.next();
			String[] properties = listener.getKCProperties();

			if (properties != null) {
				// For example, a listener reporting {"searcher", "feedback"} gets one call for
				// "feedback" and none for "index.path".
				if(Arrays.asList(properties).contains(property)){
					listener.propertyChanged(property);
				}
			}
		}
	}	

	protected List<KCPropertiesChangeListener> removeAllChangeListeners() {
		// The list is copied before clearing, so the caller keeps the removed listeners and can
		// register them again.
		List<KCPropertiesChangeListener> removed = new ArrayList<KCPropertiesChangeListener>(listeners);
		listeners.clear();
		return removed;
	}

	protected void removeChangeListener(KCPropertiesChangeListener listener) {
		if (listener != null) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

}
