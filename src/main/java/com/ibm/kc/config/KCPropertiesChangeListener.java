package com.ibm.kc.config;

/**
 * Only the property name reaches propertyChanged, so an implementation must look up the new value
 * itself.
 */
public interface KCPropertiesChangeListener {

	/**
	 * Implement this method to return an array of property names that
	 * this ChangeListener should be informed about. If there are no properties,
	 * return null. 
	 * 
	 * @return An array of property names.
	 */
	String[] getKCProperties();
	
	/**
	 * Called when a Property changes. 
	 * 
	 * @param property Property name which changed.
	 */
	void propertyChanged(String property);
	
}
