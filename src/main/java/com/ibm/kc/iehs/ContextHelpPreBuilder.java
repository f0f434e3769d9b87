/*
 * Rebuilds and caches context-help maps when a book is added, but only for books whose trimmed
 * eclipseContextHelp attribute is yes. Once any locale's cache is older than the book, every
 * available locale plus NO_LOCALE is parsed with ContextHelpBuilder. Each non-empty result is
 * stored in the disk cache that ContextHelpFinder reads.
 */
package com.ibm.kc.iehs;

import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-generate CS help descriptors (contexts.xml).
 */
public class ContextHelpPreBuilder extends ContentChangeHandler {

	private static final Logger LOG = LoggerFactory
			.getLogger(ContextHelpPreBuilder.class);
	private static final DiskCache<ContextHelp> CACHE = new DiskCache<ContextHelp>();

	@Override
	public void contentAdded(final String name, final Repository repo) {
		
		if (!"yes"
				.equals(StringUtils.trim(repo.getBook(name).getAttribute("eclipseContextHelp")))) {
			return;
		}
		LOG.info("added: " + name);
		Collection<Locale> allLocales = repo.availableLocales(name);
		// Adding NO_LOCALE also parses the locale-independent files, which are stored under the
		// key without a locale part.
		allLocales.add(Locales.NO_LOCALE);
		if (isModified(repo, name)) {
			for (Locale locale : allLocales) {
				Map<String, ContextHelp>pluginContexts = ContextHelpBuilder.getInstance().parse(
						repo, name, locale);
				// Nothing is written for an empty result, so any earlier cache entry for that key
				// stays in place.
				if (pluginContexts != null && !pluginContexts.isEmpty()) {
					CACHE.put(getContextCacheKey(name, locale), pluginContexts);
				}
			}
		}
	}

	private boolean isModified(Repository repo, String name) {
		Collection<Locale> allLocales = repo.availableLocales(name);
		allLocales.add(Locales.NO_LOCALE);

		for (Locale locale : allLocales) {
			// The book counts as modified as soon as one locale's cache timestamp is older than
			// the book's last modification.
			long lastCacheTime = DiskCache.getCacheTimestamp(getContextCacheKey(name, locale) + ".mapping");
			if (repo.lastModified(name) > lastCacheTime) {
				return true;
			}
		}
		return false;
	}

	private String getContextCacheKey(String name, Locale locale) {
		StringBuilder sb = new StringBuilder(name);
		// NO_LOCALE (compared by identity), Locale.US and locales without a language all map to
		// the bare key: for book guide, Locale.US gives guide.context and Locale.FRANCE gives
		// guide.fr_FR.context.
		if (locale != Locales.NO_LOCALE && !locale.equals(Locale.US)
				&& locale.getLanguage().length() > 0)
			sb.append('.').append(locale);
		sb.append('.').append("context");
		return sb.toString();
	}

}
