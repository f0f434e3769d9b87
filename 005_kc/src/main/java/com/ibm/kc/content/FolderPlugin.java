/*
 * Serves resources from a directory tree. It finds its locales from the nl/<language>/<country>
 * folders and notes which of those locales ship a doc.zip. The one-argument getResource looks
 * inside that locale's doc.zip first, then falls back to a plain file. The locale-aware lookups
 * walk the fallback chain. Roots in bases are searched in insertion order, though only the
 * constructor's base is ever added.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.FileSource;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

class FolderPlugin extends Plugin {
	private static final long serialVersionUID = 4920581399927658298L;
	private final Collection<File> bases = new LinkedHashSet<File>();
	private final Set<Locale> locales;
	private final Set<Locale> hasDocZip = new HashSet<Locale>();
	
	public FolderPlugin(File base) {
		super();
		assert base.exists();
		this.bases.add(base);
		locales = collectLocales(base);
		for (Locale locale: locales){
			// A locale is marked only when doc.zip exists at its prefixed path under this first
			// base.
			if (!new File(base, Locales.prefix(locale, "doc.zip")).exists()) {
				continue;
			}
			hasDocZip.add(locale);
		}
	}

	/**
	 * Each subfolder adds a language-country locale, and the bare language is added only if its
	 * folder also holds a file. For example, nl/de/CH/ plus nl/de/a.html gives Locales.of("de-CH")
	 * and Locales.of("de"). NO_LOCALE is added even when nl is absent.
	 */
	static Set<Locale> collectLocales(File base) {
		final Set<Locale> ans = new HashSet<Locale>();
		final File nlFolder = new File(base, "nl");
		final File[] langFolders = nlFolder.listFiles();
		if (langFolders != null) {
			for (File langFolder: langFolders){
				if (langFolder.isDirectory()){
					final File[] countryFolders = langFolder.listFiles();
					if (countryFolders != null) {
						boolean hasFile = false;
						for (File countryFolder: countryFolders){
							hasFile = hasFile || countryFolder.isFile();
							if (countryFolder.isDirectory()){
								ans.add(Locales.of(langFolder.getName() + "-" + countryFolder.getName()));
							}
						}
						if (hasFile) {
							ans.add(Locales.of(langFolder.getName()));
						}
					}
				}
			}
		}
		ans.add(Locales.NO_LOCALE);
		return ans;
	}
	
	/**
	 * This returns the first existing match. Failing that, it returns the candidate under the last
	 * root, and null only if bases is empty.
	 */
	File getFile(String path){
		File ans = null;
		for (File base: bases) {
			ans = new File(base, path);
			if (ans.exists()){
				break;
			}
		}
		return ans;
	}
	
	File getFile(String path, Locale locale){
		Locale tryLocale = locale;
		File f;
		do {
			f = getFile(Locales.prefix(tryLocale, path));
			if (f.exists()){
				return f;
			}
			tryLocale = Locales.fallback(tryLocale);
		} while (tryLocale != null);
		return f;
	}
	
	@Override
	public Source getResource(String path) {
		Sources.Source ans = Sources.InvalidSource.INSTANCE;
		final Locale locale = Locales.guess(path);
		// Skipping locales without a known zip avoids a filesystem probe for every lookup.
		if (hasDocZip.contains(locale)) {
			final File docZip = getFile("doc.zip", locale);
			if (docZip.exists()) {
				final String purePath = Locales.deLocaled(path);
				ans = ZipSource.create(docZip, purePath);
				// The zip source is wrapped with the caller's original path.
				ans = Sources.SourceWrapper.wrap(ans, path);
			}
		}
		// This covers both cases: no doc.zip for this locale, or an entry missing from that zip.
		if (!ans.exists()) {
			ans = FileSource.create(getFile(path));
			ans = Sources.SourceWrapper.wrap(ans, path);
		}
		return ans;
	}
	
	@Override
	public Source getResource(String path, Locale locale) {
		// Unlike the one-argument overload, this never looks in doc.zip and returns the source
		// unwrapped.
		return FileSource.create(getFile(path, locale));
	}

	@Override
	public Collection<Locale> availableLocales() {
		return locales;
	}
	
}
