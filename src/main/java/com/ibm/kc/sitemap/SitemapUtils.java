package com.ibm.kc.sitemap;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.TaxonomyHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for sitemap files.
 */
public class SitemapUtils {
	
	/**
	 * Logger for this class.
	 */
    	private static final Logger LOG = LoggerFactory.getLogger(SitemapUtils.class);

	/**
	 * One identity transformer with indentation, created on first use and shared by both format
	 * methods. It stays null after a failed creation and creation is tried again on the next call.
	 */
	private static Transformer transformer = null;

	/**
	 * Formats a given sitemap file.
	 * 
	 * @param file - the file to be formatted
	 */
	public static void format(File file) 
	{
    		Transformer transformer = getTransformer();
    		if (transformer == null) {
    			return;
    		}
    		ByteArrayOutputStream outputStream;
    		try {
    			// The output is held in memory and written only after the transform finishes,
    			// because the file is both source and target. A transform error leaves the file as
    			// it was.
    			outputStream = new ByteArrayOutputStream();
    			transformer.transform(
    			  new StreamSource(file),
    			  new StreamResult(outputStream));
    			FileUtils.writeByteArrayToFile(file, outputStream.toByteArray());
    		} catch (TransformerException e) {
    			LOG.error(e.getLocalizedMessage(), e);
    		} catch (IOException e) {
    			LOG.error(e.getLocalizedMessage(), e);
    		}
	}
	
	/**
	 * Formats a given sitemap stream.
	 * 
	 * @param inputStream - the stream to be formatted
	 * @return the formatted contents
	 */
	public static byte[] format(InputStream inputStream) 
	{
    		Transformer transformer = getTransformer();
    		if (transformer == null) {
    			// Null is returned both when no transformer exists and when the input cannot be
    			// transformed. The stream is not closed here.
    			return null;
    		}
    		ByteArrayOutputStream outputStream;
    		try {
    			outputStream = new ByteArrayOutputStream();
    			transformer.transform(
    			  new StreamSource(inputStream),
    			  new StreamResult(outputStream));
    			return outputStream.toByteArray();
    		} catch (TransformerException e) {
    			LOG.error(e.getLocalizedMessage(), e);
    			return null;
    		}
	}
	
	/**
	 * Returns the cached annotations file for the given CSE ID. 
	 * 
	 * @param cseId  the CSE ID
	 * @return File
	 */
	public static File getAnnotationsFile(String cseId)
	{
    		// For CSE ID "abc" this gives annotations_abc.xml in the sitemap root folder.
    		String filename = MessageFormat.format("annotations_{0}.xml", cseId);
    		return new File(SitemapConfig.getSitemapPath(), filename );
	}
	
	/**
	 * Return cache timestamp (milliseconds) for sitemaps files.
	 * 
	 * @param source The source.
	 * @return Milliseconds
	 */
	public static long getCacheTimestamp(String source) {
		return TocClassificationHelper.getLastModified(source);
	}	
	
	
	/**
	 * @return the CSE ID (the part after the colon of a value in the form <code>YOUR_ENGINE_OWNER:YOUR_CSE_ID</code>)
	 */
	public static String getCSEId() {
		
		String gss = getGSSId();
		
    		
		if ( !Strings.isBlank(gss) ) {
			// For "owner:engine" the ID is "engine". No colon, more than one colon, or nothing
			// after the colon ("owner:") all yield null.
			String[] parts = gss.split(":"); // The Custom Search Id is composed of 2 parts separated by a colon
			if  ( parts != null  && parts.length == 2 ) {
				return parts[1];
			}
		}
		return null;
	}
	
	/**
	 * @return the Custom Search Id (example : YOUR_ENGINE_OWNER:YOUR_CSE_ID)
	 */
	public static String getGSSId() {
		return KCConfig.get(KCProperties.GSEARCHER_CUSTOM_SEARCH_ID);
	}	
		
	/**
	 * Utility method to obtain the language code for the given locale.
	 * 
	 * @param locale
	 *            The Locale.
	 * @return String
	 */
	public static String getLanguage(Locale locale) {
		// A null locale and NO_LOCALE both map to the language of NO_LOCALE.
		if (locale != null && !Locales.NO_LOCALE.equals(locale)) {
			return getLanguage(locale.getLanguage());
		}

		return Locales.NO_LOCALE.getLanguage();
	}
	
	/**
	 * Utility method to obtain the language code, mapping both Hebrew codes
	 * to "he".
	 * 
	 * @param language
	 *            The language code.
	 * @return String
	 */
	public static String getLanguage(String language) {
		// Locale.getLanguage() can report Hebrew under the legacy code "iw", so both codes are
		// folded to "he" to keep file names stable.
		if (Locales.LOCALE_HE.getLanguage().equals(language)
				|| Locales.LOCALE_IW.getLanguage().equals(language)) {
			return "he"; //$NON-NLS-1$
		} else {
			return language;
		}
	}

       	/**
         * Returns the relative path for the specified folder and file.
         * 
         * @param folder The folder.
         * @param file The file.
         * @return String
         */
        public static String getRelativePath(File folder, File file) {
                // Get paths
                String filePath = file.getAbsolutePath();
                String folderPath = folder.getAbsolutePath();

                // Obtain relative paths
                if (filePath.startsWith(folderPath)) {
                        return filePath.substring(folderPath.length());
                }

                return null;
        }
	
	/**
	 * Returns the Sitemap file.
	 * 
	 * @param source The source.
	 * @param locale a requested Locale
	 * @param useGzip <code>true</code> or <code>false</code>.
	 * @param createPathIfNotExists
	 * @return File
	 */
	public static File getSitemapFile(String source, Locale locale, boolean useGzip,
			boolean createPathIfNotExists) {
		// Validate file
		if (Strings.isBlank(source)) {
			return null;
		}

		// Get file
		StringBuilder buffer = new StringBuilder();

		// Get path
		String path = getSitemapPath(createPathIfNotExists);
		
		// The layout is {sitemapPath}/{source}/{source}_{lang}[-{country}].xml[.gz]. For example,
		// "prod" with fr_CA and gzip gives prod/prod_fr-ca.xml.gz. Only the root sitemap folder is
		// ever created, not the {source} subfolder.
		buffer.append(path);
		buffer.append("/"); //$NON-NLS-1$
		buffer.append(source);
		buffer.append("/"); //$NON-NLS-1$
		buffer.append(source);

		// Check language
		if (locale == null || Locales.NO_LOCALE.equals(locale)) {
			// A missing locale falls back to English, so the name carries "_en".
			locale = Locale.ENGLISH;
		}

		// A locale with a blank language gets no language or country suffix.
		String language = locale.getLanguage();
		if (!Strings.isBlank(language)) {
			buffer.append("_"); //$NON-NLS-1$

			// Add language
			buffer.append(getLanguage(locale).toLowerCase());

			// Add country, if available
			String country = locale.getCountry();
			if (!Strings.isBlank(country)) {
				buffer.append("-"); //$NON-NLS-1$
				buffer.append(country.toLowerCase());
			}
		}

		buffer.append(".xml"); //$NON-NLS-1$

		// Compressed?
		if (useGzip) {
			buffer.append(".gz"); //$NON-NLS-1$
		}

		// Return file
		return new File(buffer.toString());
	}
	
	/**
	 * Returns the Sitemap Index file
	 *
	 * If a locale other than {@link Locale#ENGLISH} or {@link Locales#NO_LOCALE}
	 * is passed then the language specific file is returned.
	 *
	 * @param locale The locale
	 * @param useGzip <code>true</code> or <code>false</code>.
	 * @param createPathIfNotExists
	 * @return File
	 */
	public static File getSitemapIndexFile(Locale locale, boolean useGzip,
			boolean createPathIfNotExists) {
		// Get file
		StringBuilder buffer = new StringBuilder();

		// Get path
		String path = getSitemapPath(createPathIfNotExists);
		
		buffer.append(path);
		buffer.append("/"); //$NON-NLS-1$
		buffer.append("sitemap"); //$NON-NLS-1$
		// English, NO_LOCALE and null all share the plain sitemap.xml. Other locales add only
		// their language, never the country: fr_CA gives sitemap_fr.xml.
		if (locale == null || Locales.NO_LOCALE.equals(locale) 
			|| Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
			locale = null;
		}

		if (locale != null) {
			String language = locale.getLanguage();
			if (language!=null) {
				buffer.append("_"); //$NON-NLS-1$
				buffer.append(getLanguage(locale).toLowerCase());
			}
		}

		buffer.append(".xml"); //$NON-NLS-1$

		// Compressed?
		if (useGzip) {
			buffer.append(".gz"); //$NON-NLS-1$
		}

		// Return file
		return new File(buffer.toString());
	}

	/**
	 * Returns the Sitemap Index file.
	 * 
	 * @param source The source.
	 * @param useGzip <code>true</code> or <code>false</code>.
	 * @param createPathIfNotExists
	 * @return File
	 */
	public static File getSitemapIndexFile(String source, boolean useGzip,
			boolean createPathIfNotExists) {
		// Validate file
		if (Strings.isBlank(source)) {
			return null;
		}

		// Get file
		StringBuilder buffer = new StringBuilder();

		// Get path
		String path = getSitemapPath(createPathIfNotExists);

		// Same folder layout as getSitemapFile but with no locale suffix: source "prod" gives
		// {sitemapPath}/prod/prod.xml.
		buffer.append(path);
		buffer.append("/"); //$NON-NLS-1$
		buffer.append(source);
		buffer.append("/"); //$NON-NLS-1$
		buffer.append(source);

		buffer.append(".xml"); //$NON-NLS-1$

		// Compressed?
		if (useGzip) {
			buffer.append(".gz"); //$NON-NLS-1$
		}

		// Return file
		return new File(buffer.toString());
	}
	
	/**
	 * Returns the Sitemap path configured in {@link SitemapConfig}, creating
	 * the folder if requested and missing.
	 * 
	 * @param createIfNotExists
	 * @return String
	 */
	public static String getSitemapPath(boolean createIfNotExists) {
		// Get Sitemap path
		String sitemapPath = SitemapConfig.getSitemapPath();

		// A blank configured path is returned unchanged and nothing is created. A failed mkdirs is
		// not reported.
		if (createIfNotExists && !Strings.isBlank(sitemapPath)) {
			File folder = new File(sitemapPath);

			if (!folder.exists()) {
				folder.mkdirs();
			}
		}

		return sitemapPath;
	}
	
	/**
	 * @return the XML transformer
	 */
	private static Transformer getTransformer() {
		if (transformer==null) {
			try {
				TransformerFactory factory = TransformerFactory.newInstance();
				transformer = factory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			} catch (TransformerConfigurationException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
		
		return transformer;
	}

	/**
	 * The method is used to remove any forbidden character that cannot be
	 * stored into the cache system.
	 * 
	 * @param value
	 *            The value to normalize.
	 * @return String
	 */
	public static String normalizeKey(String value) {
		if (Strings.isNotBlank(value)) {
			// Every character other than an ASCII letter, digit or underscore becomes "_", so
			// "a-b.c" gives "a_b_c". Null or blank values come back unchanged.
			value = value.replaceAll("[^0-9a-zA-Z_]", "_");
		}

		return value;
	}

	/**
	 * Returns if the product should be skipped or not.
	 * 
	 * @param product
	 *            The product.
	 * @param repo
	 *            The repository.
	 * @return <code>true</code> or <code>false</code>.
	 */
	public static boolean skipProduct(String product, Repository repo) {
		// repo is tested for null before repo.exists is called, so a null repository skips every
		// product without failing. "kc" is always skipped.
		if ("kc".equals(product) || repo == null || !repo.exists(product)
				|| !TaxonomyHelper.isValidProduct(product)) {
			return true;
		} else {

			// A product whose book exists but is not ready is skipped. A product with no book
			// passes this check.
			if (repo.getBook(product) != null
					&& !repo.getBook(product).isReady()) {
				return true;
			}

			// Also check if the GSS URL Mapping is there
			if (SitemapConfig.useICMapping()) {
				// A non-blank GSS URL mapping is required only while IC mapping is enabled.
				String mapping = GSSURLMapping.mapToIcPrefix(product);
				if (Strings.isBlank(mapping)) {
					LOG.debug("URL Mapping not found for {}.", product);
					return true;
				}
			}
		}

		return false;
	}
	
}
