package com.ibm.kc.toc;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class makes toc lookup easy
 * 
 */
class TocFinder {

	/**
	 * Normalized href to every distinct toc entry pointing at it.
	 */
	private Map<String, Collection<Toc>> tocMap = new HashMap<String, Collection<Toc>>();
	
	// remember the source
	private String source = null;
	
	// remember the repo
	private Repository repo = null;
		
	public TocFinder (String source, Repository repo) {
		this.source = source;
		this.repo = repo;
		// With a null repo or blank source the map stays empty here, and loading is retried on
		// lookup.
		if (repo != null && Strings.isNotBlank(source)) {
			prepare(source, repo);
		}
	}
	
	/**
	 * Find toc by given href
	 * 
	 * @param href
	 *             href of the file 
	 *             
	 * @return
	 *               a collection of tocs
	 */
	public Collection<Toc> findByHref(String href) {
		// Normalized the same way as the keys built in prepare, so equivalent hrefs find the same
		// entries.
		String normalizedHref = TocReuseMapping.normalize(href, repo);
		// The tree is reloaded on every lookup for as long as the map stays empty, e.g. for a
		// source whose entries have no hrefs.
		if (tocMap.isEmpty()) {
			// source and repo might be empty
			prepare(source, repo);
		}
		if (tocMap.containsKey(normalizedHref)) {
			return tocMap.get(normalizedHref);
		}
		return Collections.emptyList();
	}

	/**
	 * Add all unique tocs to href/toc lookup  
	 *             
	 */ 
	private void prepare(String source, final Repository repo) {
		List<Toc> tocs = TocTree.loadTocTree(repo, source, Locales.NO_LOCALE);
		// Only foreach is used, because lookup needs no attribute inheritance between entries.
		new TocVisitor(repo, Locales.NO_LOCALE).foreach(new Closure<Toc>() {
			@Override
			public void execute(Toc toc) {
				// a unique entry
				String href = toc.href;
				if (Strings.isNotBlank(href)) {
					String normalizedHref = TocReuseMapping.normalize(href, repo);
					Collection<Toc> matchingTocs = null;
					if (tocMap.containsKey(normalizedHref)) {
						matchingTocs = tocMap.get(normalizedHref);
					} else {
						matchingTocs = new ArrayList<Toc>();
						tocMap.put(normalizedHref, matchingTocs);
					}
					// Keeps each toc at most once per href, judged by Toc equality.
					if (!matchingTocs.contains(toc)) {
						matchingTocs.add(toc);
					}
				}
			}
		}).process(tocs);
	} 
	
	/**
	 * The finder must not be used after release, since tocMap is then null.
	 */
	public void release() {
		tocMap.clear();
		tocMap = null;
	}
	
}
