/*
 * Looks up messages through Messages in the locale the given provider returns; the provider is
 * asked again on each call, and its result is passed on unchecked.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Provider;
import com.ibm.kc.Messages;

import java.util.Locale;

public class LocalizedMessages {

  public static String getMessage(Provider<Locale> lp, String key) {
    Locale locale = lp.get();
    return Messages.getMessage(key, locale);
  }

  public static String getMessage(Provider<Locale> lp, String key, Object[] arguments) {
    Locale locale = lp.get();
    return Messages.getMessage(key, arguments, locale);
  }

  public static boolean hasMessage(Provider<Locale> lp, String key) {
    Locale locale = lp.get();
    return Messages.hasMessage(key, locale);
  }

}
