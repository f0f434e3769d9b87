package com.ibm.kc.utils;

import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Preconditions;
import com.ibm.common.core.Strings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Static initialisation runs top to bottom, so LOCALE_HE must stay declared above the static block
 * that adds it to validLocales.
 */
public final class Locales {
	private Locales() {
	}

	public static Locale fallback(final Locale locale) {
		if (locale != null) {
			// This is an identity check, so only the LOCALE_HE instance takes this path. An equal
			// Locale built elsewhere falls through to the general rules.
			if (locale == LOCALE_HE) {
				return LOCALE_IW;
			}

			final String language = locale.getLanguage();
			final String country = locale.getCountry();
			final String variant = locale.getVariant();
			// Each call drops one level, e.g. en_US_POSIX -> en_US -> en -> NO_LOCALE. NO_LOCALE
			// has no language, so it yields null, which ends the chain in valid.
			if (Strings.length(variant) > 0) {
				return new Locale(language, country);
			} else if (Strings.length(country) > 0) {
				return new Locale(language);
			} else if (Strings.length(language) > 0) {
				return NO_LOCALE;
			}
		}
		return null;
	}

	public static String prefix(final Locale locale, final String key) {
		Preconditions.checkNotNull(key);
		if (locale == null) {
			return key;
		}

		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();

		if (locale == LOCALE_HE) {
			language = LANG_HEBREW;
			country = null;
			variant = null;
		}

		final StringBuilder sb = new StringBuilder();
		if (Strings.length(language) > 0) {
			sb.append(NL_PREFIX).append(language);
		}
		if (Strings.length(country) > 0) {
			sb.append('/').append(country);
		}
		if (Strings.length(variant) > 0) {
			sb.append('/').append(variant);
		}

		// The slash is added only when the key lacks one and a prefix exists, e.g. (en_US,
		// "a.html") and (en_US, "/a.html") both give "nl/en/US/a.html".
		if (!key.startsWith("/") && sb.length() > 0) {
			sb.append('/');
		}
		sb.append(key);
		return sb.toString();
	}

	/**
	 * Try to make an educated guess on the locale of a resource path.
	 * {@link Locales#NO_LOCALE NO_LOCALE} is returned if no locale is found.
	 *
	 * @param key
	 *            The resource path to be examined.
	 * @return A {@link Locale} representing the locale for the given key.
	 */
	public static Locale guess(final String key) {
		if (key != null) {
			final String normalizedKey = key.replace('\\', '/');
			final int pos = normalizedKey.indexOf(NL_PREFIX);
			if (pos >= 0) {
				// The limit 4 keeps the remainder of the path in the last part, e.g.
				// "nl/en/US/a.html" gives 4 parts and "nl/en/a.html" gives 3. Only the first "nl/"
				// counts. In "nl/en/dir/a.html", "dir" is read as a country and left to valid to
				// drop.
				final String[] parts = normalizedKey.substring(pos).split("/", 4);
				if (parts.length == 3) { // nl/en/..
					return valid(new Locale(parts[1]));
				} else if (parts.length == 4) { // nl/en/US/..
					return valid(new Locale(parts[1], parts[2]));
				}
			}
		}
		return NO_LOCALE;
	}

	/**
	 * Given a locale aware path, return the corresponding path that is not
	 * locale-aware.
	 */
	public static String deLocaled(final String path) {
		if (path != null) {
			final Locale locale = Locales.guess(path);
			// Every occurrence of the prefix is removed, not only the leading one.
			return path.replace(Locales.prefix(locale, ""), "");
		} else {
			return path;
		}
	}

	public static final Locale NO_LOCALE = new Locale("");
	public static final Locale LOCALE_HE = new Locale("heiw");
	public static final Locale LOCALE_IW = new Locale("iw");
	public static final String LANG_HEBREW = "he";

	private static Set<Locale> validLocales = new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales()));
	static {
		validLocales.add(LOCALE_HE);
	}
	public static final String NL_PREFIX = "nl/";
	/**
	 * The first two characters are the language. An optional '-' or '_' is followed by the rest as
	 * country, e.g. "en-us" gives en and US. "eng" does not match.
	 */
	private static final Pattern LOCALE_PATTERN = Pattern.compile("(..)([-_](.*))?");

	// Returns the locale if it is supported, otherwise its nearest supported
	// fallback
	static Locale valid(final Locale locale) {
		if (locale == null) {
			return NO_LOCALE;
		}
		// This terminates because fallback reaches null, which maps to NO_LOCALE.
		return validLocales.contains(locale) ? locale : valid(fallback(locale));
	}

	/**
	 * Replace the set of supported locales with the given locales.
	 */
	public static void setSupportedLocales(final Set<Locale> supportedLocales) {
		// After both steps the set equals the argument, so LOCALE_HE is dropped unless it is
		// included.
		validLocales.retainAll(supportedLocales);
		validLocales.addAll(supportedLocales);
	}

	/**
	 * Reset the supported per the default list of locales.
	 */
	public static void resetSupportedLocalesToDefault() {
		setSupportedLocales(new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales())));
	}

	/**
	 * Parse a string to locale.
	 *
	 * @param value
	 *            The string representation of the locale
	 * @return The parsed locale
	 */
	public static Locale of(final String value) {
		if (Strings.length(value) > 0) {
			if (LANG_HEBREW.equals(value) || LOCALE_HE.getLanguage().equals(value)) {
				return LOCALE_HE;
			}
			final Matcher match = LOCALE_PATTERN.matcher(value);
			if (match.matches()) {
				final String language = match.group(1);
				final String country = match.group(3);
				final Locale ans = country != null ? new Locale(language, country.toUpperCase()) : new Locale(language);
				return valid(ans);
			}
		}
		return NO_LOCALE;
	}

	/**
	 * Convert to UI-specific locale string, which would be similar to "en", "en-us"
	 * etc
	 *
	 * @param locale
	 *            the locale string
	 * @return String with UI-specific locale
	 */
	public static String toUILocale(final String locale) {
		return toUIStyleLocale(locale);
	}

	/**
	 * Convert to UI-specific locale string, which would be similar to "en", "en-us"
	 * etc, i.e. lowercase and hyphenated
	 *
	 * @param locale
	 *            the locale string
	 * @return String with {@code en}, {@code en-us} format
	 */
	public static String toUIStyleLocale(final String locale) {
		String l = locale;
		if (l != null) {
			l = l.toLowerCase();
			l = l.replaceAll("_", "-");
		}
		return l;
	}

	/**
	 * Return the supported UI language.
	 *
	 * @param l
	 *            the locale string
	 * @return {@code en} if the language is not supported. Returns the language is
	 *         both language and country code is supported. If only matching
	 *         language is supported, return the matching language without country
	 *         code.
	 */
	public static String getUISupportedLanguage(String l) {
		l = toUIStyleLocale(l);
		if (StringUtils.isBlank(l)) {
			return DEFAULT_LANGUAGE;
		} else if (SUPPORTED_UI_LANGUAGE.contains(l)) {
			return l;
		} else if (l.indexOf("-") >= 0) {
			// Only the text before the first hyphen is kept, e.g. "zh-cn" becomes "zh".
			l = StringUtils.substringBefore(l, "-");
			if (SUPPORTED_UI_LANGUAGE.contains(l)) {
				return l;
			}
		}
		return DEFAULT_LANGUAGE;
	}

	private static final Set<String> SUPPORTED_UI_LANGUAGE = Collections3
			.set(new String[] { "ar", "bg", "ca", "cs", "da", "de", "el", "en", "es", "fi", "fr", "he", "hr", "hu",
					"it", "ja", "ko", "nl", "no", "pl", "pt", "pt-br", "ro", "ru", "sk", "sl", "sv", "th", "tr", "zh",
					"zh-tw" });
	public static final String DEFAULT_LANGUAGE = "en";

	public static final ResourceBundle.Control KCLocaleControl = new _KCLocaleControl();

	private static class _KCLocaleControl extends ResourceBundle.Control {
		@Override
		public Locale getFallbackLocale(final String baseName, final Locale locale) {
			if (LOCALE_HE.equals(locale)) {
				return LOCALE_IW;
			}

			return super.getFallbackLocale(baseName, locale);
		}

		@Override
		public String toBundleName(final String baseName, final Locale locale) {
			// LOCALE_HE bundles are named with "_he" rather than its own language. They fall back
			// to LOCALE_IW next.
			if (LOCALE_HE.equals(locale)) {
				return baseName + "_he";
			}
			return super.toBundleName(baseName, locale);
		}
	}
}
