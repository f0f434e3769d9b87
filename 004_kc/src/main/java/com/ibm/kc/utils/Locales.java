/*
 * Converts between Locale objects, locale strings and "nl/<language>/<country>/..." resource path
 * prefixes. fallback defines a chain of variant, then country, then language, then NO_LOCALE, then
 * null, with Hebrew and pt_BR special cases. valid walks that chain until it reaches a locale in
 * validLocales, a mutable static set seeded from the JVM's available locales plus the virtual
 * Hebrew locale and Kazakh. guess and of both end in valid, so their results change after
 * setSupportedLocales. UI language normalization and a ResourceBundle.Control for the virtual
 * Hebrew locale complete the class.
 */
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

public final class Locales {
	private Locales() {}

	public static final String NL_PREFIX = "nl/";
	public static final Locale NO_LOCALE = new Locale("");
	/**
	 * fallback and prefix compare this instance by reference, so only this exact object gets the
	 * Hebrew handling there.
	 */
	public static final Locale LOCALE_HE = new Locale("heiw");//a virtual locale
	public static final Locale LOCALE_IW = new Locale("iw");
	public static final Locale LOCALE_KK = new Locale("kk");
	public static final String LANG_HEBREW="he";
	public static final Locale LOCALE_ZH = new Locale("zh");
	public static final Locale LOCALE_ZH_TW = new Locale("zh", "TW");
	public static final Locale LOCALE_BS = new Locale("bs");
	public static final Locale LOCALE_PT_BR = new Locale("pt","BR");
	public static final String KC_LOCALE_HEADER = "KC-Locale";
	/**
	 * Built once for membership checks, which are case-sensitive.
	 */
	private static final Set<String> ISO_LANGUAGES = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));
	private static final Set<String> ISO_COUNTRIES = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));


	/**
	 * Example chain: fr_CA_X becomes fr_CA, then fr, then NO_LOCALE, then null because NO_LOCALE
	 * has an empty language. pt_BR skips pt and goes straight to NO_LOCALE.
	 */
	public static Locale fallback(Locale locale) {
		//hard code for hebrew
		if(locale == LOCALE_HE)
			return LOCALE_IW;
		
		if(LOCALE_PT_BR.equals(locale))
			return NO_LOCALE;	
		
		if (locale != null) {	
			String language = locale.getLanguage();
			String country = locale.getCountry();
			String variant = locale.getVariant();
			if (Strings.length(variant) > 0) {
				return new Locale(language, country);
			}
			if (Strings.length(country) > 0) {
				return new Locale(language);
			}
			if (Strings.length(language) > 0) {
				return NO_LOCALE;
			}
		}
		return null;
	}

	/**
	 * Locale fr_CA with key "a.html" gives "nl/fr/CA/a.html", and key "/a.html" gives
	 * "nl/fr/CA/a.html" with no doubled slash. A null locale or NO_LOCALE leaves the key
	 * unchanged, and a null key fails the precondition.
	 */
	public static String prefix(Locale locale, String key) {
		Preconditions.checkNotNull(key);
		if (locale == null) {
			return key;
		}
		
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		
		//hard code for hebrew
		if(locale == LOCALE_HE)
		{
			language = LANG_HEBREW;
			country = null;
			variant = null;
		}
		
		StringBuilder sb = new StringBuilder();
		if (Strings.length(language) > 0) {
			sb.append(NL_PREFIX).append(language);
		}
		if (Strings.length(country) > 0) {
			sb.append('/').append(country);
		}
		if (Strings.length(variant) > 0) {
			sb.append('/').append(variant);
		}
		if (!key.startsWith("/") && sb.length() > 0) {
			sb.append('/');
		}
		sb.append(key);
		return sb.toString();
	}

	public static Locale guess(String key) {
		if (key != null) {
			key = key.replace('\\', '/');
			int pos = key.indexOf(NL_PREFIX);	
			if (pos >= 0) {
				// Splits from the first "nl/" into at most four parts: "nl/fr/a.html" gives three
				// parts and fr, while "nl/fr/CA/a.html" gives four and fr_CA. A third segment that
				// is only a folder, as in "nl/fr/docs/a.html", is still taken as a country, and
				// valid then falls back to fr.
				String[] parts = key.substring(pos).split("/", 4);
				if (parts.length == 3) {
					return Locales.valid(new Locale(parts[1]));
				}
				if (parts.length == 4) {
					return Locales.valid(new Locale(parts[1], parts[2]));
				}
			}
		}
		return NO_LOCALE;
	}

	public static String deLocaled(String path) {
		if (path != null) {
			Locale locale = Locales.guess(path);
			// The prefix comes from the validated locale, so a path whose country was rejected has
			// only "nl/fr/" removed. Every occurrence is replaced, not just the leading one.
			String prefix = Locales.prefix(locale, StringUtils.EMPTY);
			path = path.replace(prefix, StringUtils.EMPTY);
		}
		return path;
	}

	private static Set<Locale> validLocales = new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales()));
	
	static {
		validLocales.add(LOCALE_HE);
		validLocales.add(LOCALE_KK);
	}
 
	/**
	 * Recursion ends because fallback reaches NO_LOCALE or null, and null maps to NO_LOCALE.
	 */
	static Locale valid(Locale locale) {
		if(locale == null) {
			return NO_LOCALE;
		}
		return validLocales.contains(locale) ? locale : Locales.valid(Locales.fallback(locale));
	}

	public static void setSupportedLocales(Set<Locale> supportedLocales){
		// retainAll followed by addAll leaves the set equal to the argument while keeping the same
		// set instance, so the Hebrew and Kazakh locales are dropped unless the argument includes
		// them.
		validLocales.retainAll(supportedLocales);
		validLocales.addAll(supportedLocales);
	}
	
	public static void resetSupportedLocalesToDefault(){
		setSupportedLocales(new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales())));
		validLocales.add(LOCALE_HE);
		validLocales.add(LOCALE_KK);
	}
	
	/**
	 * Only the first two letters, and an optional two-letter country after '-' or '_', are
	 * captured; the rest is ignored. For example, "en-us-x" gives en_US and "eng" gives en.
	 */
	private final static Pattern LOCALE_PATTERN = Pattern.compile("([a-zA-Z]{2})([-_]([a-zA-Z]{2}))?.*");
	
	public static Locale of(String value){	
		if (Strings.length(value) > 0) {
			// This is checked before normalizing, so both "he" and "heiw" map to the virtual
			// Hebrew locale.
			if ("he".equals(value) || LOCALE_HE.getLanguage().equals(value)) {
				return LOCALE_HE;
			}
			
			// Lowercasing makes "zh_Hant_TW" become "zh-hant-tw", which then matches the prefix
			// test below.
			value = toUIStyleLocale(value);
			if(value.startsWith("zh-hant"))
				return LOCALE_ZH_TW;
			
			if(value.startsWith("zh-hans"))
				return LOCALE_ZH;
			
			if(value.equals("bs"))
				return LOCALE_BS;
			
			Matcher match = LOCALE_PATTERN.matcher(value);
			if (match.matches()) {
				String language = match.group(1);
				String country = match.group(3);
				Locale ans = country != null ? new Locale(language.toLowerCase(), country.toUpperCase()) : new Locale(language);
				return Locales.valid(ans);
			}
		}
		return NO_LOCALE;
	}
	
	public static String toUILocale(String locale){
		return toUIStyleLocale(locale);
	}
	
	public static String toUIStyleLocale(String locale){
		if(locale != null){
			locale = locale.toLowerCase();
			locale = locale.replaceAll("_", "-");
		}
		
		return locale;
	}
	
	private static final Set<String> SUPPORTED_UI_LANGUAGE = Collections3.set(
			"ar", 
			"bg",
			"bs",
			"ca",
			"cs",
			"da",
			"de",
			"el",
			"en",
			"es",
			"fi",
			"fr",
			"he",
			"hr",
			"hu",
			"it",
			"ja",
			"kk",
			"ko",
			"mk", 
			"nl",
			"no",
			"pl",
			"pt",
			"pt-br",
			"ro",
			"ru",
			"sk",
			"sl",
			"sr",
			"sv",
			"th",
			"tr",
			"vi",
			"zh",
			"zh-tw");
	public static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Get the language for UI which is supported by KC.
	 * 
	 * @return the valid language, will return en if the language is not supported.
	 */
	public static String getUISupportedLanguage(String l){
		// "pt_BR" normalizes to "pt-br", which is listed. "fr-CA" becomes "fr-ca", which is not
		// listed, so it falls back to "fr". "xx-yy" ends as "en".
		l = Locales.toUIStyleLocale(l);
		if(StringUtils.isBlank(l))
			return DEFAULT_LANGUAGE;
		
		if(SUPPORTED_UI_LANGUAGE.contains(l))
			return l;
		
		if(l.indexOf("-") >= 0){
			l = StringUtils.substringBefore(l, "-");
			if(SUPPORTED_UI_LANGUAGE.contains(l))
				return l;
		}
		
		return DEFAULT_LANGUAGE;
	}
	
	/**
	 * Resource bundles for the virtual Hebrew locale are looked up under the "_he" suffix and fall
	 * back to the iw locale.
	 */
	private static class _KCLocaleControl extends ResourceBundle.Control{
		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			if(LOCALE_HE.equals(locale))
				return LOCALE_IW;

			return super.getFallbackLocale(baseName, locale);
		}

		@Override
		public String toBundleName(String baseName, Locale locale) {
			if(LOCALE_HE.equals(locale))
				return baseName+"_he";

			return super.toBundleName(baseName, locale);
		}
	}

	public static final ResourceBundle.Control KCLocaleControl = new _KCLocaleControl();

	public static boolean isValidISOLanguage(String input) {
		return ISO_LANGUAGES.contains(input);
	}

	public static boolean isValidISOCountry(String input) {
		return ISO_COUNTRIES.contains(input);
	}
}
