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
 * Basically tries Polyfill functions to {@link Locale}
 */
public final class Locales {

  /**
   * Prefix for naming resource files by locale
   */
  public static final String NL_PREFIX = "nl/";

  /**
   * locale empty represents no specific locale
   */
  public static final Locale NO_LOCALE = new Locale("");

  /**
   * Deprecated iw
   */
  public static final Locale LOCALE_HE = new Locale("heiw");
  /**
   * Fallback for LOCALE_HE, both here and in KCLocaleControl.
   */
  public static final Locale LOCALE_IW = new Locale("iw");

  public static final String LANG_HEBREW = "he";


  /**
   * Simplified Chinese, Do not use to linguistically discriminate from zh-Hans.
   */
  public static final Locale LOCALE_ZH = new Locale("zh");

  /**
   * 	Traditional Chinese, Do not use to linguistically discriminate from zh-Hant
   */
  public static final Locale LOCALE_ZH_TW = new Locale("zh", "TW");
  ;

  public static final String KC_LOCALE_HEADER = "KC-Locale";

  /**
   * Any private instance disabled
   */
  private Locales() {};

  /**
   * Get fall back locale of the specified locale. Return null when quit loop.
   * 
   * @param locale
   *          Base locale
   * @return when locale = zh_CN_CC then return zh_CN when locale = zh_CN then
   *         return zh When locale = zh then return root
   */
  public static Locale fallback(Locale locale) {

    // Chain: zh_CN_x gives zh_CN, then zh, then NO_LOCALE, then null, since NO_LOCALE has no
    // language.
    if (locale != null) {

      // Identity check: another Locale equal to LOCALE_HE does not match here.
      if (locale == LOCALE_HE)
        return LOCALE_IW;

      String language = locale.getLanguage();
      String country = locale.getCountry();
      String variant = locale.getVariant();

      if (Strings.length(variant) > 0)
        return new Locale(language, country);
      if (Strings.length(country) > 0)
        return new Locale(language);

      if (Strings.length(language) > 0)
        return NO_LOCALE;
    }

    return null;
  }

  /**
   * Prefix specified key with locale info relative to base locale
   * 
   * @param locale
   *          Locale. When null return key directly.
   * @param key
   *          Key to append locale info
   * @return return key when locale is null or language, country, variant are
   *         all empty.
   */
  public static String prefix(Locale locale, String key) {

    Preconditions.checkNotNull(key);

    if (locale == null)
      return key;

    String language = locale.getLanguage();
    String country = locale.getCountry();
    String variant = locale.getVariant();

    // LOCALE_HE is written as "nl/he".
    if (locale == LOCALE_HE) {
      language = LANG_HEBREW;
      country = null;
      variant = null;
    }

    StringBuilder sb = new StringBuilder();

    if (Strings.length(language) > 0)
      sb.append(NL_PREFIX).append(language);

    if (Strings.length(country) > 0)
      sb.append('/').append(country);

    if (Strings.length(variant) > 0)
      sb.append('/').append(variant);

    // By default, resources are under root
    if (!key.startsWith("/") && sb.length() > 0) {
      sb.append('/');
    }

    sb.append(key);

    return sb.toString();
  }

  /**
   * try to find if there is related locale information within the key (file
   * path)
   * 
   * @param key
   *          (file path)
   * @return Locale
   */
  public static Locale guess(String key) {

    if (key != null) {

      key = key.replace('\\', '/');

      // The first "nl/" anywhere in the path counts, not only at the start of a segment.
      int pos = key.indexOf(NL_PREFIX);
      if (pos >= 0) {

        // Limit 4 keeps the rest of the path in the last part. "x/nl/de/a.html" gives 3 parts and
        // de, and "nl/pt/BR/a.html" gives pt_BR. In "nl/de/sub/a.html" the folder "sub" is taken
        // as country, which valid drops, giving de. A path ending at "nl/de" gives 2 parts and
        // NO_LOCALE.
        String[] parts = key.substring(pos).split("/", 4);
        if (parts.length == 3) {
          return valid(new Locale(parts[1]));
        }
        else if (parts.length == 4) {
          return valid(new Locale(parts[1], parts[2]));
        }
      }
    }

    // At last, return no locale
    return NO_LOCALE;
  }

  /**
   * get de- localized key if there is a matched within the key(file path)
   * 
   * @param path
   *          (file path) to check
   * @return String The key after removing the matched code
   */
  public static String deLocaled(String path) {

    if (path != null) {

      Locale locale = guess(path);
      // Removes every occurrence of the locale folder: "docs/nl/de/a.html" gives "docs/a.html",
      // and "nl/de/sub/a.html" gives "sub/a.html".
      path = path.replace(prefix(locale, ""), "");
    }

    return path;
  }

  private static Set<Locale> validLocales = new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales()));

  static Locale valid(Locale locale) {

    if (locale == null) {
      return NO_LOCALE;
    }

    // Recursion ends because fallback reaches null, which gives NO_LOCALE. For example, an
    // unsupported de_XX becomes de.
    return validLocales.contains(locale) ? locale : valid(fallback(locale));
  }

  static {
    // add a hebrew legacy locale
    validLocales.add(LOCALE_HE);
  }

  /**
   * Only two letters are read as language and two after '-' or '_' as country, and the rest is
   * ignored: "en-us-x" gives en_US.
   */
  private static final Pattern LOCALE_PATTERN = Pattern.compile("([a-zA-Z]{2})([-_]([a-zA-Z]{2}))?.*");

  public static void setSupportedLocales(Set<Locale> supportedLocales) {
    // Together these leave exactly supportedLocales, dropping LOCALE_HE unless it is included.
    validLocales.retainAll(supportedLocales);
    validLocales.addAll(supportedLocales);
  }

  /**
   * Restores the supported locales to the locales available in the JVM and the hebrew legacy locale.
   */
  public static void resetSupportedLocalesToDefault() {
    setSupportedLocales(new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales())));
    // Re-added because setSupportedLocales has just replaced the set.
    validLocales.add(LOCALE_HE);
  }

  /**
   * Get locale from string. The string accept language tags here (BCP 47) Empty
   * string or invalid tag will be NO_LOCALE
   * 
   * @param value
   *          caseless
   * @return Locale
   */

  public static Locale of(String value) {

    if (Strings.length(value) > 0) {

      // Both "he" and the marker's own language map to LOCALE_HE, without validation.
      if ("he".equals(value) || LOCALE_HE.getLanguage().equals(value)) {
        return LOCALE_HE;
      }

      // Lowercased with '-' first, so "zh_Hant" and "ZH-HANT-TW" also match below.
      value = toUIStyleLocale(value);

      if (value.startsWith("zh-hant"))
        return LOCALE_ZH_TW;

      if (value.startsWith("zh-hans"))
        return LOCALE_ZH;

      Matcher match = LOCALE_PATTERN.matcher(value);
      if (match.matches()) {
        String language = match.group(1);
        String country = match.group(3);

        Locale ans = country != null ? new Locale(language.toLowerCase(), country.toUpperCase()) : new Locale(language);

        // Unsupported locales fall back, down to NO_LOCALE.
        return valid(ans);
      }
    }

    return NO_LOCALE;
  }

  public static final String DEFAULT_LANGUAGE = "en";

  private static final Set<String> SUPPORTED_UI_LANGUAGE = Collections3.set("ar", "bg", "ca", "cs", "da", "de", "el", "en",
      "es", "fi", "fr", "he", "hr", "hu", "it", "ja", "kk", "ko", "nl", "no", "pl", "pt", "pt-br", "ro", "ru", "sk",
      "sl", "sv", "th", "tr", "vi", "zh", "zh-tw"
  );

  /**
   * Only returns language tag which is supported by UI.
   * 
   * @param l
   * @return
   */
  public static String getUISupportedLanguage(String l) {
    // "PT_BR" gives "pt-br", "de_CH" gives "de", "zh_CN" gives "zh", and null or blank gives "en".
    l = toUIStyleLocale(l);
    if (StringUtils.isBlank(l)) {
      return DEFAULT_LANGUAGE;
    }
    if (SUPPORTED_UI_LANGUAGE.contains(l)) {
      return l;
    }
    if (l.indexOf("-") >= 0) {
      l = StringUtils.substringBefore(l, "-");
      if (SUPPORTED_UI_LANGUAGE.contains(l)) {
        return l;
      }
    }
    return DEFAULT_LANGUAGE;
  }

  public static String toUILocale(String locale) {
    return toUIStyleLocale(locale);
  }

  /**
   * Convert locale string to lowercase and use -
   * 
   * @param locale
   * @return
   */

  public static String toUIStyleLocale(String locale) {
    if (locale != null) {
      locale = locale.toLowerCase();
      locale = locale.replaceAll("_", "-");
    }
    return locale;
  }

  public static final ResourceBundle.Control KCLocaleControl = new _KCLocaleControl();

  @SuppressWarnings("serial")
  private static class _KCLocaleControl extends ResourceBundle.Control {

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {

      // Hebrew bundles fall back to iw, and are named with "_he" rather than the marker's
      // language.
      if (LOCALE_HE.equals(locale)) {
        return LOCALE_IW;
      }

      return super.getFallbackLocale(baseName, locale);
    }

    @Override
    public String toBundleName(String baseName, Locale locale) {

      if (LOCALE_HE.equals(locale)) {

        return (baseName + "_he");
      }

      return super.toBundleName(baseName, locale);
    }
  }

  /**
   * Two-letter codes from the JVM. Lookups are case-sensitive: languages are lowercase, countries
   * uppercase.
   */
  private static final Set<String> ISO_LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

  private static final Set<String> ISO_COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));

  public static boolean isValidISOLanguage(String input) {
    return ISO_LANGUAGES.contains(input);
  }

  public static boolean isValidISOCountry(String input) {
    return ISO_COUNTRIES.contains(input);
  }

}
