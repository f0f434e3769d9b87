/*
 * Loads a table of contents from the repository, parses it and returns the root entry's child
 * items as a read-only list, or an empty list when parsing yields nothing.
 */
package com.ibm.kc.toc;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TocTree {
	
	/**
	 * The toc name comes from the repository key csName + ":toc", with "ehstoc" passed as the
	 * fallback name.
	 */
	public static List<Toc> loadTocTree(Repository repo, String csName, Locale locale) {
		String tocName = repo.get(csName + ":toc", "ehstoc");
		return loadTocTree(repo, csName, tocName, locale);
	}

	public static List<Toc> loadTocTree(Repository repo, String csName, String tocName, Locale locale) {
		
		// NO_LOCALE is compared by reference and selects the lookup that takes no locale.
		Sources.Source tocSource = locale == Locales.NO_LOCALE ? repo.getResource(csName, tocName) : repo.getResource(csName, tocName, locale);
		Toc toc = new CachedTocParser(new ByTypeTocParser()).parse(repo, tocSource);
		return toc == null ? Collections.<Toc>emptyList() : Collections.unmodifiableList(toc.getItems());
	}

	
}
