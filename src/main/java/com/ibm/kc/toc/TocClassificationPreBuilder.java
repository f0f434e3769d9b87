/*
 * Computes, for one content source, the effective classification attributes of every toc entry
 * that has an href, then persists them keyed by href so they can be looked up later. contentAdded
 * loads the source's toc tree plus any extra tocs and walks them with a TocVisitor. The
 * drill-down, per-entry and drill-up closures share two stacks, one of tocs and one of attribute
 * maps, that are pushed and popped together. Attributes are inherited down the tree through merge
 * or mergeIfNotExist. contentRemoved deletes what was persisted for the source and drops it from
 * the reuse mapping.
 */
package com.ibm.kc.toc;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build classifications (attributes) or load from existing classifications and aggregate attributes along with toc entries up the classification tree
 * 
 */
public class TocClassificationPreBuilder extends ContentChangeHandler {

	private static final String CHAR_HASH = "#";
	
	private static final String EXTENSION_DITAMAP = ".ditamap";
	
	private static final String EXTENSION_XML = ".xml";
	
	private static final Logger LOG = LoggerFactory.getLogger(TocClassificationPreBuilder.class);
	
 
	/**
	 * Returns at once when the helper reports that the persisted classification is already the
	 * most recent. Otherwise the tree is walked again and the result is persisted over the old
	 * one.
	 */
	private void buildClassification(String source, final Repository repo) {
		// check if classifications are persisted most recently
		if (TocClassificationHelper.isMostRecent(source)) {
			// is most recently persisted
			return;
		}
		LOG.info("Building classification for {}", source);
		List<Toc> tocs = new ArrayList<Toc>();
		tocs.addAll(TocTree.loadTocTree(repo, source, Locales.NO_LOCALE));	
		// A failure while collecting extra tocs is only logged, so the main toc tree is still
		// classified.
		try {
			LOG.info("Collecting ExtraTocs for {}", source);
			List<Toc> extraTocs = ExtraTocs.collect(repo, source, Locales.NO_LOCALE);
			if (extraTocs != null) {
				tocs.addAll(extraTocs);
			}
		} catch (Exception e) {
			LOG.warn("Failed to collect extraTocs: {}", source, e);
		}
		
		// Maps each toc href, minus its anchor, to its merged attributes; the LinkedHashMap keeps
		// hrefs in the order they are first met.
		final Map<String, Map<String, String>> classifications = new LinkedHashMap<String, Map<String, String>>();
		// The two stacks stay the same depth: drillDown pushes to both and drillUp pops both.
		final Stack<Map<String, String>> parentClassificationStack = new Stack<Map<String, String>>();
		final Stack<Toc> parentStack = new Stack<Toc>();
		
		new TocVisitor(repo, Locales.NO_LOCALE).drillDown(
				// inner most function per toc OnReenter
				// prepare
				new Closure<Toc>() {
					@Override
					public void execute(final Toc toc) {
						LOG.debug("+++ Drilling down toc {} with href {} +++", toc.getId(), toc.getHref());
					    LOG.debug("Entering with attributes: " + toc.getAttributes());
						// Works on a copy so that merging never changes the toc's own attribute
						// map.
						Map<String, String> current = new HashMap<String, String>();
						// make a copy of the attribute map
						current.putAll(toc.getAttributes());
						
						// A plain entry (neither a map ref nor an anchor ref) inherits from the
						// top of the stack. If the parent toc is a map ref, shared keys have their
						// tokens combined; otherwise only missing keys are filled. Example: with
						// current {os=linux} and parent {os=aix, lang=en}, mergeIfNotExist gives
						// {os=linux, lang=en}, while merge sets os to mergeTokens("linux","aix").
						if (!isMapRef(toc) && !isAnchorRef(toc) && !parentClassificationStack.isEmpty()) {
							Toc parentToc = null;
							if (!parentStack.isEmpty()) {
								parentToc = parentStack.peek();
							}
							Map<String, String> parent = parentClassificationStack.peek();
							if (parentToc != null && isMapRef(parentToc)) {
								merge(current, parent);
							} else {
								mergeIfNotExist(current, parent);
							}
						} else if (isTocXml(toc) && !parentClassificationStack.isEmpty()) {
							Map<String, String> parent = parentClassificationStack.peek();
							merge(current, parent);
						}

						// Pushed even when nothing was merged, so that the pop in drillUp stays
						// balanced.
						parentClassificationStack.push(current);
						parentStack.push(toc);
						
						LOG.debug("Exiting with attributes: " + current);
					};
				})
				// outer most function per toc OnExit
				// clean up
				.drillUp(new Closure<Toc>() {
					@Override
					public void execute(Toc toc) {
						LOG.debug("--- Drilling up toc {} with href {} ---", toc.getId(), toc.getHref());
						if (!parentClassificationStack.isEmpty()) {
							parentClassificationStack.pop();
						}
						if (!parentStack.isEmpty()) {
							parentStack.pop();
						}
					};
				})
				// middle function per toc
				// do some work
				.foreach(new Closure<Toc>() {
					@Override
					public void execute(Toc toc) {
						// An entry without an href has no key in the result, so it is skipped.
						if (Strings.isBlank(toc.getHref())) {
							return;
						}
						LOG.debug("=== Processing toc {} with href {} ===", toc.getId(), toc.getHref());
						LOG.debug("Entering with attributes: " + toc.getAttributes());

						Map<String, String> current = new HashMap<String, String>();
						// make a copy of the attribute map
						current.putAll(toc.getAttributes());
						
						Toc parentToc = null;
						if (!parentStack.isEmpty()) {
							parentToc = parentStack.peek();
						}
						
						if (!parentClassificationStack.isEmpty()) {
							Map<String, String> parent = parentClassificationStack.peek();
							// parentToc can be null here; isMapRef and isAnchorRef both return
							// false for null, so the missing-keys-only merge is used.
							if (isMapRef(parentToc) || isAnchorRef(parentToc)) {
								merge(current, parent);
							} else {
								mergeIfNotExist(current, parent);
							}
						}
						// retain the source
						current.put("foundin", source);
						
						// replace/append with current value 
						Map<String, String> existing = classifications.get(toc.getHrefNoAnchor());
						if (existing != null && !existing.isEmpty()) {
							merge(existing, current);
							LOG.debug("Exiting with merged attributes: " + existing);
						} else {
							classifications.put(toc.getHrefNoAnchor(), current);
							LOG.debug("Exiting with new attributes: " + current);
						}
						
						LOG.debug("Exiting with attributes: " + current);
						
					};
				})
				.process(tocs);
		
		// persist classifications
		persistClassifications(source, classifications);
	}

	@Override
	public void contentAdded(String source, final Repository repo) {
		LOG.info(">>> Start building classification and resue mapping for {} <<<", source);
		long start = System.currentTimeMillis();
		// The classification is built before the source is added to the reuse mapping.
		buildClassification(source, repo);
		TocReuseMapping.addSource(source, repo);
		long end = System.currentTimeMillis();
		// The elapsed milliseconds become seconds, for example 2500 ms becomes 2.5.
		float timeInSeconds = (end - start) / 1000f;
		LOG.info(">>> Complete building classification and resue mapping for {} in {} seconds <<<", source, timeInSeconds);
	}

	@Override
	public void contentRemoved(String source, Repository repo) {
		LOG.info(">>> Start removing classification and resue mapping for {} <<<", source);
		long start = System.currentTimeMillis();
		removeClassifications(source);
		TocReuseMapping.removeSource(source, repo);
		long end = System.currentTimeMillis();
		float timeInSeconds = (end - start) / 1000f;
		LOG.info(">>> Complete removing classification and resue mapping for {} in {} seconds <<<", source, timeInSeconds);
	}
	
	/**
	 * The id is counted as an anchor ref when it contains "#" anywhere.
	 */
	private boolean isAnchorRef(Toc toc) {
		if (toc != null) {
			String id = toc.getId();
			if (Strings.isNotBlank(id)) {
				id = id.trim().toLowerCase();
				return id.contains(CHAR_HASH);
			}
		}
		return false;
	}
	
	/**
	 * Only ids ending in ".ditamap" (ignoring case and surrounding spaces) count as map refs.
	 */
	private boolean isMapRef(Toc toc) {
		if (toc != null) {
			String id = toc.getId();
			if (Strings.isNotBlank(id)) {
				id = id.trim().toLowerCase();
				return id.endsWith(EXTENSION_DITAMAP);
			}
		}
		return false;
	}
	
	private boolean isTocXml(Toc toc) {
		if (toc != null) {
			String id = toc.getId();
			if (Strings.isNotBlank(id)) {
				id = id.trim().toLowerCase();
				// Uses contains rather than endsWith, so an id like "toc.xml#x" also matches.
				return id.contains(EXTENSION_XML);
			}
		}
		return false;
	}
	
	/**
	 * Merge the parent values and the current values and update the current to build a seamless hierarchy of TOC  
	 * 
	 * @param current
	 *             current value
	 * @param parent
	 *             top-level value
	 */
	private void merge(Map<String, String> current, Map<String, String> parent) {
		if (parent != null && !parent.isEmpty()) {
			Set<String> keys = parent.keySet();
			for (String key : keys) {
				String parentValue = parent.get(key);
				if (current.containsKey(key)) {
					String currentValue = current.get(key);
					String newValue = TocClassificationHelper.mergeTokens(currentValue, parentValue);
					current.put(key,  newValue);
				} else {
					current.put(key,  parentValue);
				}
			}
		}
	}	
	
	private void mergeIfNotExist(Map<String, String> current, Map<String, String> parent) {
		if (parent != null && !parent.isEmpty()) {
			Set<String> keys = parent.keySet();
			for (String key : keys) {
				String parentValue = parent.get(key);
				if (!current.containsKey(key)) {
					current.put(key,  parentValue);
				}
			}
		}
	}	
	
	private void persistClassifications(String source, Map<String, Map<String, String>> classifications) {
		// The helper is called only when the source is non-blank and the map has at least one
		// entry.
		if (Strings.isNotBlank(source) && classifications.size() > 0) {
			TocClassificationHelper.persistClassification(source, classifications);
		}
	}
	
	private void removeClassifications(String source) {
		if (Strings.isNotBlank(source)) {
			TocClassificationHelper.removeClassification(source);
		}
	}	
	
}
