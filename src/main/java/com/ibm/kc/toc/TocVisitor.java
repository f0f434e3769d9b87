/*
 * Walks a tree of toc entries depth first and calls the handlers registered through the fluent
 * methods. Before each entry is visited, expanded works out its children: the trees loaded for
 * sub-map, link or anchor targets come first, then the entry's own items. Those children are then
 * walked recursively. Entries whose id is already on the current path are skipped, which stops the
 * walk from looping forever. A handler can end the walk early by throwing StopCommand.
 */
package com.ibm.kc.toc;

import com.ibm.common.Predef;
import com.ibm.common.core.Closure;
import com.ibm.kc.content.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TocVisitor {

	public static class StopCommand extends RuntimeException {

	}

	private static final Logger LOG = LoggerFactory.getLogger(TocVisitor.class);

	private final List<Closure<Toc>> drillDownHandlers = new ArrayList<Closure<Toc>>();

	private final List<Closure<Toc>> drillUpHandlers = new ArrayList<Closure<Toc>>();

	private final List<Closure<Toc>> tocHandlers = new ArrayList<Closure<Toc>>();

	private final List<Closure<Toc>> leafHandlers = new ArrayList<Closure<Toc>>();

	private final Repository repo;

	private final Locale locale;
	
	/**
	 * Holds only the ids on the current path from the root. Each id is removed in the finally
	 * block, so an entry reached again through a different branch is visited again.
	 */
	private final Set<String> processedKeys = new HashSet<String>();

	public TocVisitor(Repository repo, Locale locale) {
		this.repo = repo;
		this.locale = locale;
	}

	public TocVisitor drillDown(Closure<Toc> handler) {
		drillDownHandlers.add(handler);
		return this;
	}

	public TocVisitor drillUp(Closure<Toc> handler) {
		drillUpHandlers.add(handler);
		return this;
	}

	public TocVisitor leaf(Closure<Toc> handler) {
		leafHandlers.add(handler);
		return this;
	}

	public TocVisitor foreach(Closure<Toc> handler) {
		tocHandlers.add(handler);
		return this;
	}

	public void process(List<Toc> tocs) {
		boolean isStopped = false;
		for (Toc toc : tocs) {
			if (isStopped) {
				break;
			}
			if (processedKeys.contains(toc.getId())) {
				continue;
			}
			processedKeys.add(toc.getId());
			try {
				List<Toc> items = TocVisitor.expanded(toc, locale, repo);
				if (items == null || items.size() == 0) {
					// For a leaf, the foreach handlers run before the leaf handlers. For a branch
					// they run last, after drillUp, so foreach is post-order.
					for (Closure<Toc> handler : tocHandlers) {
						handler.execute(toc);
					}

					for (Closure<Toc> handler : leafHandlers) {
						handler.execute(toc);
					}
				} else {
					for (Closure<Toc> handler : drillDownHandlers) {
						handler.execute(toc);
					}
					process(items);
					for (Closure<Toc> handler : drillUpHandlers) {
						handler.execute(toc);
					}

					for (Closure<Toc> handler : tocHandlers) {
						handler.execute(toc);
					}
				}
			} catch (StopCommand e) {
				// a nested call hands the stop on to the traversal that holds its parent
				if (processedKeys.size() > 1)
					throw e;
				// At the top level the set holds only the current id, so the loop stops there
				// rather than rethrowing.
				isStopped = true;
			} finally {
				processedKeys.remove(toc.getId());
			}
		}
	}

	static List<Toc> expanded(Toc toc, Locale locale, Repository repo) {

		Collection<String> targets = null;
		// An entry with neither href nor title is a link; an id with '#' after its first character
		// is an anchor resolved through the repository.
		if (toc.href == null && toc.title == null) {
			LOG.debug("Found link or anchor: {}", toc.id);
			if (toc.id.indexOf('#') > 0) {
				targets = repo.getTargetsForAnchor(toc.id);
				if (targets.isEmpty()) {
					LOG.warn("Missing anchor target for: {}", toc.id);
				}
			} else {
				targets = Arrays.asList(new String[] { toc.id });
			}
		} else if (toc.href != null && toc.href.endsWith(".ditamap")) {
			LOG.debug("Found sub map: {}", toc.href);
			targets = Arrays.asList(new String[] { toc.href });
		}

		if (targets == null && toc.items == null) {
			return null;
		}

		List<Toc> ans = new ArrayList<Toc>();
		for (String target : Predef.or(targets, Collections.<String>emptyList())) {
			// A target such as "prodA/toc.xml" splits into csName "prodA" and tocName "toc.xml".
			String[] parts = target.split("/", 2);
			ans.addAll(TocTree.loadTocTree(repo, parts[0], parts[1], locale));
		}

		if (toc.items != null) {
			ans.addAll(toc.items);
		}
		return ans;
	}

}
