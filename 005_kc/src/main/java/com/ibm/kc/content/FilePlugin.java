/*
 * Serves resources from a single zip archive and records, when it is built, the locale guessed
 * from each entry name. Locale-aware lookups try the locale-prefixed path first and then each
 * fallback locale in turn, returning the first source that exists.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FilePlugin extends Plugin{
	private static final long serialVersionUID = 3481778887604389212L;
	private static final Logger LOG = LoggerFactory.getLogger(FilePlugin.class);
	private final File base;
	private final Set<Locale> locales = new HashSet<Locale>();
	public FilePlugin(File base) {
		super();
		this.base = base;
		// If the archive cannot be opened or read, the error is only logged at debug level and the
		// locale set stays empty or partial.
		try {
			final ZipFile zip = new ZipFile(base);
			try {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry ent = e.nextElement();
					locales.add(Locales.guess(ent.getName()));
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			LOG.debug("IO Error.",e);
		}
	}
	@Override
	public Source getResource(String path) {
		return ZipSource.create(base, path);
	}
	@Override
	public Source getResource(String path, Locale locale) {
		Locale tryLocale = locale;
		Sources.Source ans;
		// The do-while loop tries the requested locale before any fallback. When nothing exists,
		// the last attempt is returned rather than null, so callers must check exists().
		do {
			ans = getResource(Locales.prefix(tryLocale, path));
			if (ans.exists()){
				return ans;
			}
			tryLocale = Locales.fallback(tryLocale);
		} while (tryLocale != null) ;

		return ans;
	}

	@Override
	public Collection<Locale> availableLocales() {
		// This returns the live internal set, not a copy.
		return locales;
	}
}
