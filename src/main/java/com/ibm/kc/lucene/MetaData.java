package com.ibm.kc.lucene;

/**
 * Metadata or attribute used for general search.
 */
public enum MetaData {
	/** The topic ID */
	key,
	/**
	 * Search title, if provided, that corresponds to searchtitle tag. Otherwise the main title element
	 */
	title,
	/**
	 * The description of the topic
	 */
	description,
	/**
	 * The indexable text content of the topic
	 */
	content,
	/** The modification time of the topic */
	modified,
	/** The value of the topic property named activity */
	activity,
	/** The value of the topic property named operatingsystem */
	operatingsystem,
	/** The value of the topic property named type */
	type,
	/** The value of the topic property named product */
	product,
	/** The keywords of the topic */
	keywords,
	/**
	 * Used to add scope information into the indexed Documents.
	 * Depending on the value of this Meta Data field, it will
	 * allow to restrict searching to specified libraries/products.
	 */
	scope,
}
