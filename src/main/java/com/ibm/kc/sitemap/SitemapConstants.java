/*
 * Shared constants for sitemap generation: element and attribute names of the sitemap and PageMap
 * XML, the two namespaces, the single-letter kc attribute names, file names and extensions, the
 * file types accepted as entries, date formats and the token limit per attribute. SitemapBuilder
 * implements this interface to use them unqualified.
 */
package com.ibm.kc.sitemap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface SitemapConstants {

	// XML generator attributes
	public static final String ATTRIBUTE_NAME = "name";
	/**
	 * Holds the DataObject type, which the builder sets to the kc pagemap name.
	 */
	public static final String ATTRIBUTE_TYPE = "type";

	// Characters
	public static final String CHAR_COLON = ":";
	public static final String CHAR_SPACE = " ";
	/**
	 * Empty string constant for callers that strip characters.
	 */
	public static final String CHAR_EMPTY = "";
	public static final String CHAR_HASH = "#";
	public static final String CHAR_HYPHEN = "-";
	public static final String CHAR_UNDERSCORE = "_";

	// Elements (document)
	public static final String ELEMENT_ATTRIBUTE = "Attribute";
	public static final String ELEMENT_DATA_OBJECT = "DataObject";
	public static final String ELEMENT_LOCATION = "loc";
	public static final String ELEMENT_LASTMOD = "lastmod";
	public static final String ELEMENT_PRIORITY = "priority";
	public static final String ELEMENT_PAGEMAP = "PageMap";
	public static final String ELEMENT_SITEMAP = "sitemap";
	public static final String ELEMENT_SITEMAP_INDEX = "sitemapindex";
	public static final String ELEMENT_URL = "url";
	public static final String ELEMENT_URL_SET = "urlset";
	public static final String PATH_SEPARATOR = "/";

	// Namespaces
	public static final String NS_URI_PAGEMAP = "http://www.google.com/schemas/sitemap-pagemap/1.0";
	/**
	 * Written as the default namespace of the urlset root.
	 */
	public static final String NS_URI_SITEMAP = "http://www.sitemaps.org/schemas/sitemap/0.9";

	// KC metadata pagemap
	public static final String KC_PAGEMAP = "kc";

	/**
	 * Single-letter names written as the name attribute of each Attribute element inside the kc
	 * DataObject.
	 */
	public static final String KC_ATTRIBUTE_SCOPE = "s";
	public static final String KC_ATTRIBUTE_LANGUAGE = "l";
	public static final String KC_ATTRIBUTE_COUNTRY = "c";
	public static final String KC_ATTRIBUTE_DATE = "d";
	public static final String KC_ATTRIBUTE_ACTIVITY = "a";
	public static final String KC_ATTRIBUTE_OS = "o";
	public static final String KC_ATTRIBUTE_TYPE = "t";
	public static final String KC_ATTRIBUTE_PRODUCT = "p";

	// sitemap index URL
	public static final String SITEMAP_REST_PATH = "sitemap";
	public static final String SITEMAP_INDEX_FILENAME ="sitemap"; // sitemap index page: "sitemap.xml"
	/**
	 * Resolves to "sitemap.xml".
	 */
	public static final String SITEMAP_XML = SITEMAP_INDEX_FILENAME + ".xml";
	public static final String SITEMAP_XML_GZIP = ".xml.gz";

	// Suffix for compressed xml file
	public static final String GZIP_EXTENSION = ".gz";
	public static final String XML_EXTENSION = ".xml";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String CONTENT_ENCODING_GZIP = "gzip";

	// Supported file types to create sitemap (valid resources)
	public static final String[] SUPPORTED_FILE_TYPES = new String[] { ".html", ".htm", ".dita" };

	/**
	 * The lastmod date uses the dashed form, while the pagemap date uses the compact eight-digit
	 * form.
	 */
	public static final DateFormat LASTMOD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat PAGEMAP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Use charset for saving XML file
	 */
	public static final String UTF_8 = "UTF-8";

	/**
	 * Regex matching any character other than ASCII letters, digits and underscore.
	 */
	public static final String INVALID_KEY_PATTERN = "[^0-9a-zA-Z_]";

	/**
	 * Maximum number of space-separated tokens in one Attribute element; longer values are split
	 * across several elements with the same name.
	 */
	public static final int MAX_TOKENS = 10;
}
