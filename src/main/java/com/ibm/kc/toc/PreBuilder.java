package com.ibm.kc.toc;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.DiskHash;
import com.ibm.kc.utils.Locales;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PreBuilder will hook to content change phrase and make TOCs be cached
 */
public class PreBuilder extends ContentChangeHandler {

	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(PreBuilder.class);

	/**
	 * Const for ditamap postfix.
	 */
	private static final String DITAMAP_POSTFIX = ".ditamap";

	/**
	 * Const for XML postfix.
	 */
	private static final String XML_POSTFIX = ".xml";

	private static final DiskHash DISK_HASH = new DiskHash();

	public static final String TOPIC_REUSED = "REUSED";
	
	/**
	 * Compares dash-separated index paths segment by segment. The first differing segment is
	 * compared as an integer, so "1-2" sorts before "1-10". It falls back to string order when a
	 * segment is not numeric. A path that is a prefix of another sorts first, so "1-2" sorts
	 * before "1-2-1".
	 */
	private int compareIndexPath(String ip1, String ip2) {
		if (ip1.equals(ip2)) {
			return 0;
		}

		String[] vals1 = ip1.split("-");
		String[] vals2 = ip2.split("-");
		// Compare the important index of index path split by "-".
		int i = 0;
		for (; i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]); i++) {
			// do nothing.

		}
		if (i < vals1.length && i < vals2.length) {
			try {
				return Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			} catch (NumberFormatException nfe) {
				return vals1[i].compareTo(vals2[i]);
			}

		} else if (i < vals1.length) {
			return 1;
		} else if (i < vals2.length) {
			return -1;
		}


		return 0;

	}

	/**
	 * Increase the numeric value of the last index of the index path by the
	 * increase number input. The index path should be XXXX(integer)-XXXX
	 * (integer)... For example, 10-15-20 will be increased to 10-15-25.
	 *
	 * @param cp
	 *            The index path.
	 * @param increase
	 *            The increase value.
	 * @return The increased index path, return null if something wrong.
	 */
	private String increaseLastIndex(String cp, int increase) {
		if (increase == 0 ) {
			return cp;
		}
		if (!Strings.isBlank(cp)) {
			int lastDash = cp.lastIndexOf('-');
			try {
				// A dash at position 0 is not treated as a separator. Such a path is parsed whole,
				// and that parse fails for a value like "-".
				if (lastDash > 0) {
					int lastIndex = Integer.parseInt(cp.substring(lastDash + 1));
					lastIndex += increase;
					// For example, "10-15-20" increased by 5 gives "10-15-25", and "3" increased
					// by 1 gives "4".
					return cp.substring(0, lastDash + 1) + String.valueOf(lastIndex);
				} else {
					int index = Integer.parseInt(cp);
					index += increase;
					return String.valueOf(index);
				}
			} catch (NumberFormatException nfe) {
				PreBuilder.LOG.error("Error occurs during numeric path transform: " + cp);
			}
		}
		return null;
	}

	@Override
	public void contentAdded(final String name, final Repository repo) {
		PreBuilder.LOG.info("Start to build TOC of {}", name);
		long start = System.currentTimeMillis();
		Collection<Locale> allLocales = repo.availableLocales(name);
		// also list the default content of the book
		allLocales.add(Locales.NO_LOCALE);

		for (Locale l : allLocales) {
			// The default content uses the bare name as its key. Other locales use "name.locale".
			String key = name + (l.equals(Locales.NO_LOCALE) ? "" : "." + l);
			// The locale is skipped when the stored hash for its key is not modified since the
			// repository's last change, so the persisted mapping is kept as is.
			boolean updated = DISK_HASH.isNotModifiedSince(key, repo.lastModified(name));
			if(updated) {
				continue;
			}

			List<Toc> root = TocTree.loadTocTree(repo, name, l);

			PreBuilder.LOG.info("Start to build mapping of href -> context path for {}/{}", name, l);
			final Map<String, String> mapping = new HashMap<String, String>();
			final Set<String> tempKeys = new HashSet<String>();
			// The top of the stack is the path of the last numbered entry at the current level.
			// The next entry adds 1 to it, so the first top-level entry gets "1" and its first
			// child gets "1-1".
			final Stack<String> cpStack = new Stack<String>();
			// Push the a zero index path first, which will be increased to 1
			// when the link index path is calculated.
			cpStack.push("0");

			new TocVisitor(repo, l).drillDown(new Closure<Toc>() {
				@Override
				public void execute(Toc toc) {
					// Add zero index path when drill down to the next level,
					// which will be increased later.
					if (!isWrapper(toc)) {
						// Wrappers open no level of their own. Their children are numbered as
						// siblings at the wrapper's level.
						cpStack.push(cpStack.peek() + "-0");
					}
				}
			}).drillUp(new Closure<Toc>() {
				@Override
				public void execute(Toc toc) {
					if (!isWrapper(toc)) {
						cpStack.pop();
					}
				}
			}).foreach(new Closure<Toc>() {

				@Override
				public void execute(Toc toc) {
					if (!isWrapper(toc)) {
						String cp = cpStack.pop();

						// Advance the last index by 1 for the next sibling.
						String next = increaseLastIndex(cp, 1);

						if (!Strings.isBlank(next)) {
							cpStack.push(next);
						}

						String href = toc.href;
						// Hrefs containing "://" are kept verbatim. Others are normalized with
						// forward slashes and with "." and ".." resolved.
						if (href != null && !href.contains("://")) {
							href = FilenameUtils.normalize(href, true);
						}

						// The keys share one map: href to path, path to TOC id (temporary), TOC id
						// to path for reused topics, and href plus REUSED as a marker.
						if (mapping.get(href) != null) {
							// URL conflict, only keep the link with most left context path
							String priviousCp = mapping.get(href);
							String priviousTocId = mapping.get(priviousCp);
							// The previous context path and TocId is reused,
							// put the REUSED mark.
							mapping.put(priviousTocId, priviousCp);
							mapping.put(href + PreBuilder.TOPIC_REUSED, "");

							// store the current TocId context path mapping if
							// not existing
							if (mapping.get(toc.id) == null) {
								mapping.put(toc.id, cp);
							}

							// When an href repeats, the smaller path wins, so the href keeps its
							// leftmost position in the tree.
							if (compareIndexPath(cp, priviousCp) < 0) {
								mapping.put(href, cp);
							}
							
						} else if (href != null) {
							mapping.put(href, cp);
							mapping.put(cp, toc.id);
							
							// also remember href w/o hash
							if (href.contains("#")) {
								// For example, "a.html#s1" also registers "a.html" with the same
								// path.
								mapping.put(href.split("#", 2)[0], cp);
							}
							// Path-to-id keys are only needed for conflict lookups during
							// traversal. They are removed before persisting.
							tempKeys.add(cp);
						}
					}
				}
			}).process(root);


			// Nothing is persisted for a locale that produced no entries.
			if (mapping.size() > 0) {
				// removing all temp keys
				for (String tempKey : tempKeys) {
					mapping.remove(tempKey);
				}
				DISK_HASH.persist(key, mapping);
			}
		}
		long end = System.currentTimeMillis();
		// Integer division truncates to whole seconds, so a 1999 ms build reports 1.
		PreBuilder.LOG.info("Finish building TOC of {} in {} seconds.", name, (end - start) / 1000);
	}

	/**
	 * Check if the TOC is wrapper.
	 *
	 * @param toc
	 *            The TOC.
	 * @return true for wrapper, false for not.
	 */
	protected boolean isWrapper(Toc toc) {
		// A wrapper points to a ditamap, has an anchored id, or is an untitled
		// entry whose id is a ditamap or DITA XML file.
		return toc.href != null && toc.href.endsWith(DITAMAP_POSTFIX) || toc.id.indexOf('#') > 0 || toc.title == null && (toc.id.endsWith(XML_POSTFIX) || toc.id.endsWith(DITAMAP_POSTFIX));
	}
}
