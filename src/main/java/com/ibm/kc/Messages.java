/*
 * Looks up localized strings by key in one resource bundle, loaded with Locales.KCLocaleControl,
 * and can fill in arguments with MessageFormat. A null locale falls back to the JVM default
 * locale. A key the bundle lacks does not throw; it comes back wrapped in a marker pattern.
 * hasMessage lets callers test for a key before asking for it.
 */
package com.ibm.kc;

import com.ibm.kc.utils.Locales;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Message keys and lookup of localized messages used by KC
 * 
 */
public class Messages {

	
	private static final String BUNDLE_NAME = "com.ibm.kc.messages"; //$NON-NLS-1$

	/**
	 * MessageFormat pattern for a missing key, where argument 0 is the key itself, so a missing
	 * key "foo" is returned as "$foo$".
	 */
	private static final String UNDEFINED_KEY = "${0}$";

	public static final String KEY_UNSUPPORTED_BROWSER_MESSAGE = "unsupportedMessage";

	public static final String KEY_UNSUPPORTED_BROWSER_PROCEED_MESSAGE = "unsupportedBrowserProceedLink";

	public static final String KEY_UNSUPPORTED_BROWSER_LIST = "browserList";

	// invalid_parameter_exception
	public static final String KEY_INVALID_PARAMETER_EXCEPTION = "invalid_parameter_exception";

	// not_acceptable_exception
	public static final String KEY_NOT_ACCEPTABLE_EXCEPTION = "not_acceptable_exception";

	// unauthorized_exception
	public static final String KEY_UNAUTHORIZED_EXCEPTION = "unauthorized_exception";

	// forbidden_exception
	public static final String KEY_FORBIDDEN_EXCEPTION = "forbidden_exception";

	// not_found_exception
	public static final String KEY_NOT_FOUND_EXCEPTION = "not_found_exception";

	// conflict_exception
	public static final String KEY_CONFLICT_EXCEPTION = "conflict_exception";
	
	public static final String KEY_SITEMAP_EXCEPTION = "sitemap_exception";
	
	public static final String KEY_COLLECTION_CONFLICT = "collection_conflict";
	
	public static final String KEY_TOPIC_NOT_FOUND_EXCEPTION = "topic_not_found_exception";
	
	public static final String KEY_FILE_NOT_FOUND_EXCEPTION = "file_not_found_exception";
	
	public static final String KEY_SOURCE_NOT_FOUND_EXCEPTION = "source_not_found_exception";
	
	// entity_too_large
	public static final String KEY_ENTITY_TOO_LARGE = "entity_too_large";
	
	public static final String KEY_WHITE_PAPERS = "whitePapers";
	
	// too_many_topic_for_print_exception
	public static final String KEY_TOO_MANY_TOPIC_FOR_PRINT_EXCEPTION = "too_many_topic_for_print_exception";
	
	// bad_request_exception
	public static final String KEY_BAD_REQUEST_EXCEPTION = "bad_request_exception";

	public static final String KEY_KC_UNAUTHMSG = "KC_UNAUTHMSG";
	
	public static final String KEY_KC_NORIGHTMSG = "KC_NORIGHTMSG";
	
	public static final String KEY_KC_PROCEEDLINKMSG = "KC_PROCEEDLINKMSG";
	
	/*
	 * Get message by key from message properties
	 * 
	 */
	
	public static String getMessage(String key) {
		// The cast picks the Locale overload, because a bare null would be ambiguous between the
		// Locale and Object[] versions.
		return getMessage(key, (Locale) null);
	}
	
	public static String getMessage(String key, Locale locale) {
		
		if (locale == null) {
			locale = Locale.getDefault();
		}
		
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME,
				locale, Locales.KCLocaleControl);
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		// Reached when the key is absent, so callers always get a non-null string, never an
		// exception for an unknown key.
		return MessageFormat.format(UNDEFINED_KEY, key);
	}

	public static String getMessage(String key, Object[] arguments) {
		// The looked-up text is used as a MessageFormat pattern, so single quotes in bundle text
		// act as quoting and {n} placeholders are filled from arguments.
		return MessageFormat.format(getMessage(key), arguments);
	}

	public static String getMessage(String key, Object[] arguments, Locale locale) {
		return MessageFormat.format(getMessage(key, locale), arguments);
	}

	/**
	 * A null or blank key returns false before any bundle is loaded.
	 */
	public static boolean hasMessage(String key, Locale locale) {
		if (StringUtils.isBlank(key)) {
			return false;
		}
		
		if (locale == null) {
			locale = Locale.getDefault();
		}
		
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME,
				locale, Locales.KCLocaleControl);
		
		if (bundle != null) {
			return bundle.containsKey(key);
		}
		return false;
	}
		
}
