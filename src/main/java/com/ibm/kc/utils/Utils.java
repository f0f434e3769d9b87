/*
 * Helpers for locale-aware source keys. NLFallbackResolver wraps another resolver and retries an
 * "nl/" key under successively broader fallback locales. NLKeys strips the locale prefix from
 * keys. computeEtag derives an MD5 entity tag from a source's key, with a special case for
 * welcome-template sources.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public final class Utils {
    public static class NLFallbackResolver implements Sources.Resolver {
        private final Sources.Resolver impl;
        
        private NLFallbackResolver(Sources.Resolver resolver) {
            this.impl = resolver;
        }
        
        public static Sources.Resolver wrap(Sources.Resolver resolver) {
            return new NLFallbackResolver(resolver);
        }
        
        @Override public Sources.Source resolve(String key) {
            Preconditions.checkNotNull(key);
            // Keys without "nl/" are passed straight through to the wrapped resolver.
            int pos = key.indexOf("nl/");
            if (pos < 0)
                return impl.resolve(key); // nothing to do

            String prefix = key.substring(0, pos);
            
            Locale lang = Locales.guess(key.substring(pos));
            // The suffix is the remainder after the guessed locale's prefix, minus a leading
            // slash, so it can be re-prefixed for each fallback locale.
            String suffix = key.substring(pos + Locales.prefix(lang, "").length());
            if (suffix.length() > 0 && suffix.charAt(0) == '/') 
                suffix = suffix.substring(1);
            
            Sources.Source firstAns = null;
            Sources.Source ans = Sources.InvalidSource.INSTANCE;
            // The loop first tries the original key and keeps that answer. It then moves to
            // fallback locales until a source exists or the locale is NO_LOCALE.
            while (!ans.exists()) {
                ans = impl.resolve(key);
                if (firstAns == null)
                    firstAns = ans;
                if (lang == Locales.NO_LOCALE)
                    break;
                if (!ans.exists()) {
                    lang = Locales.fallback(lang);
                    key = prefix + Locales.prefix(lang, suffix);                
                }
            }

            // If no locale produced an existing source, the answer for the original key is
            // returned rather than the last fallback's.
            return ans.exists() ? ans : firstAns;
        }
    }
    
    public static final class NLKeys { 
        public static String deLocale(String key) {
            Locale locale = Locales.guess(key);
            String prefix = Locales.prefix(locale, "");
            // A colon after the first character marks an index key. The locale prefix is then
            // removed only right after the first colon; otherwise it is removed from the start of
            // the key.
            if (key.indexOf(':') > 0) // if has index key, ignore locale in the key part
                return key.replaceFirst(":" + prefix, ":");
            else
                return (key.startsWith(prefix)) ? key.substring(prefix.length()) : key;
        }
        
        public static List<String> deLocale2(List<String> keys) {
            // A LinkedHashSet drops keys that become equal once the locale is removed, and it
            // keeps their first-seen order.
            Set<String> ans = new LinkedHashSet<String>();
            for (String key : keys)
                ans.add(deLocale(key));
            return new ArrayList<String>(ans);
        }
    }

    public static String computeEtag(Sources.Source source) {
        String etag = null;
        if (source instanceof Sources.SourceWrapper) {
            Sources.Source src = ((Sources.SourceWrapper) source).unwrap();
            // The outer key's part before ":" is paired with the template path after
            // "kc_welcome_template" plus the platform separator. For example, outer "prodA:page"
            // and inner ".../kc_welcome_template/w.html" hash "prodA:w.html". Each product using
            // that template therefore gets its own tag.
            if (src.getKey().contains("kc_welcome_template")) {
                // product key and the welcome template file name relative to its product
                String prodKey = StringUtils.substringBefore(source.getKey(), ":");
                String genericWelcome = StringUtils.substringAfterLast(src.getKey(), "kc_welcome_template" + File.separator);
                String etagKey = prodKey + ":" + genericWelcome;
                etag = DigestUtils.md5Hex(etagKey);
            }
        }
        // Other sources, or a template case that produced a blank tag, fall back to the MD5 of the
        // source's own key.
        if (StringUtils.isBlank(etag)) {
            etag = DigestUtils.md5Hex(source.getKey());
        }
        return etag;
    }
    
}
