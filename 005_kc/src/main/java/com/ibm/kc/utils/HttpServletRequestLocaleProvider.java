/*
 * Chooses the request's locale by trying, in turn, the KC-Language header, the locale and lang
 * parameters, and the first Accept-Language entry. It stops at the first value that Locales.of
 * maps to something other than Locales.NO_LOCALE, and returns null when there is no request or
 * nothing matches.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Provider;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestLocaleProvider implements Provider<Locale> {

	private HttpServletRequest request;

	public HttpServletRequestLocaleProvider(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public Locale get() {

		if (request == null) {
			return null;
		}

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
			// check if we have an Accept-Language header
			String acceptLanguageHeader = request.getHeader("Accept-Language");
			if (acceptLanguageHeader != null) {
				String[] languages = acceptLanguageHeader.split(",");
				if ( languages.length > 0 ) {
					// Only the first listed language is tried, with its quality part dropped:
					// "fr-CA;q=0.9,en" yields "fr-CA".
					String[] firstLanguage = languages[0].split(";");
					if ( firstLanguage.length > 0 ) {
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

}
