package com.ibm.kc.config;

/**
 * Class representing a property.
 * 
 */
public class Property {

	/**
	 * Contains the default value of the property.
	 */
	public String DEFAULT = null;

	/**
	 * Contains the name of the property.
	 */
	public String NAME = null;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            default value of the property
	 */
	public Property(String name, boolean defaultValue) {
		// Every constructor turns its default into a string, so DEFAULT is either text or null;
		// for example, true becomes "true".
		this.NAME = name;
		try {
			this.DEFAULT = Boolean.toString(defaultValue);
		} catch (Exception e) {
			this.DEFAULT = Boolean.toString(false);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            default value of the property
	 */
	public Property(String name, double defaultValue) {
		this.NAME = name;
		try {
			// Double.toString switches to exponent form at 10^7 and above, so 1e7 is stored as
			// "1.0E7", not "10000000".
			this.DEFAULT = Double.toString(defaultValue);
		} catch (Exception e) {
			this.DEFAULT = Double.toString(0);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            default value of the property
	 */
	public Property(String name, float defaultValue) {
		this.NAME = name;
		try {
			// Float.toString follows the same rule: 0.1f prints as "0.1", but 1e7f prints as
			// "1.0E7".
			this.DEFAULT = Float.toString(defaultValue);
		} catch (Exception e) {
			this.DEFAULT = Float.toString(0);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            default value of the property
	 */
	public Property(String name, int defaultValue) {
		this.NAME = name;
		try {
			this.DEFAULT = Integer.toString(defaultValue);
		} catch (Exception e) {
			this.DEFAULT = Integer.toString(0);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            default value of the property
	 */
	public Property(String name, long defaultValue) {
		this.NAME = name;
		try {
			this.DEFAULT = Long.toString(defaultValue);
		} catch (Exception e) {
			this.DEFAULT = Long.toString(0);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            default value of the property
	 */
	public Property(String name, String defaultValue) {
		this.NAME = name;
		// A null literal resolves to this overload, the only one with a reference parameter, which
		// leaves DEFAULT null.
		this.DEFAULT = defaultValue;
	}

}
