/*
 * Resolves an HTTP request's locale by trying sources in order and returning null when none yields
 * a locale. The order is the KC-Language header, the locale and lang parameters, and the lang
 * request attribute. Then come the KC-Locale session attribute and the first Accept-Language
 * entry.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Provider;
import com.ibm.common.core.Strings;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpServletRequestLocaleProvider implements Provider<Locale> {
  private HttpServletRequest request;

  public HttpServletRequestLocaleProvider(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public Locale get() {

    if (this.request == null) {
      return null;
    }

    // Locales.of returns NO_LOCALE for blank or unparsable input, which moves the search to the
    // next source.
    String locale = request.getHeader("KC-Language");
    Locale result = Locales.of(locale);
    if (result == Locales.NO_LOCALE) {
      locale = request.getParameter("locale");
      result = Locales.of(locale);
    }

    if (result == Locales.NO_LOCALE) {
      locale = request.getParameter("lang");
      result = Locales.of(locale);
    }

    if (result == Locales.NO_LOCALE) {
      locale = (String) request.getAttribute("lang");
      result = Locales.of(locale);
    }

    if (result == Locales.NO_LOCALE) {
      result = getLocaleFromSession();
    }

    if (result == Locales.NO_LOCALE) {
      String acceptLanguageHeader = request.getHeader("Accept-Language");
      if (acceptLanguageHeader != null) {
        String[] languages = acceptLanguageHeader.split(",");
        if (languages.length > 0) {
          // Takes the first comma-separated entry and drops its quality part: "fr-CA,fr;q=0.9"
          // gives "fr-CA".
          String[] firstLanguage = languages[0].split(";");
          if (firstLanguage.length > 0) {
            locale = firstLanguage[0];
            result = Locales.of(locale);
          }
        }
      }
    }

    if (result == Locales.NO_LOCALE) {
      return null;
    }

    return result;
  }

  private String getLocaleStringFromSession() {
    String locale = null;
    if (this.request != null) {
      // getSession() with no argument creates a session when the request has none.
      HttpSession session = this.request.getSession();
      if (session != null) {
        locale = (String) session.getAttribute(Locales.KC_LOCALE_HEADER);
      }
    }

    return Strings.isNotBlank(locale) ? locale : null;
  }

  private Locale getLocaleFromSession() {
    String locale = getLocaleStringFromSession();
    // The session value becomes a Locale directly, without the parsing and validation Locales.of
    // applies.
    return locale == null ? Locales.NO_LOCALE : new Locale(locale);
  }
}
