package com.ibm.kc.toc;

import com.ibm.kc.content.Repository;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.utils.DiskHash;
import com.ibm.kc.utils.Locales;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The table of contents of a book opened down to one topic. The topic is found by its context
 * path: the indexes of the nodes from the top of the TOC down to the topic, such as
 * <code>1-0-2</code>, which {@link PreBuilder} records for every href of a book.
 */
public class TocPath {

	private static final DiskHash HASH = new DiskHash();

	private static final String CONTEXT_PATH = "\\d+(-\\d+)*";

	private final List<Toc> toc;

	private final String contextPath;

	public TocPath(Repository repo, String href) {
		this(repo, href, Locales.NO_LOCALE, null);
	}

	/**
	 * @param href the topic, <code>book/path</code>
	 * @param contextPath <code>book/n-n-n</code>, or the book whose TOC holds the topic, or
	 *            <code>null</code> for the topic's own book
	 */
	public TocPath(Repository repo, String href, Locale locale, String contextPath) {
		String csName = StringUtils.substringBefore(href, "/");
		String path = null;
		if (StringUtils.isNotBlank(contextPath)) {
			String[] parts = contextPath.split("/", 2);
			if (parts.length > 1) {
				csName = parts[0];
				path = parts[1];
			} else if (!parts[0].equals(csName)) {
				path = findContextPath(parts[0], parts[0] + "/" + StringUtils.substringAfter(href, "/"), locale);
				if (path == null) {
					path = findContextPath(parts[0], href, locale);
				}
				if (path != null) {
					csName = parts[0];
				}
			}
		}
		if (path == null) {
			path = findContextPath(csName, href, locale);
		}
		this.contextPath = path;
		this.toc = open(repo, csName, path, locale);
	}

	/**
	 * @param subId the context path, <code>n-n-n</code>
	 */
	public TocPath(Repository repo, String sourceName, String subId, Locale locale) {
		this.contextPath = subId;
		this.toc = open(repo, sourceName, subId, locale);
	}

	public List<Toc> getToc() {
		return toc;
	}

	public String getContextPath() {
		return contextPath;
	}

	/**
	 * The context path of a topic in the TOC of a book in one locale, <code>null</code> when the
	 * topic is not in it.
	 */
	public static String getContextPath(String csName, String href, Locale locale) {
		if (StringUtils.isBlank(csName) || StringUtils.isBlank(href)) {
			return null;
		}
		String zone = locale == null || Locales.NO_LOCALE.equals(locale) ? csName : csName + "." + locale;
		String normalized = href.contains("://") ? href : FilenameUtils.normalize(href, true);
		return HASH.get(zone, normalized != null ? normalized : href);
	}

	/**
	 * Whether the context path leads to a node of the given TOC.
	 */
	public static boolean isValidTargetID(List<Toc> tocs, String path) {
		if (tocs == null || path == null || !path.matches(CONTEXT_PATH)) {
			return false;
		}
		List<Toc> level = tocs;
		for (String index : path.split("-")) {
			if (level == null || Integer.parseInt(index) >= level.size()) {
				return false;
			}
			level = level.get(Integer.parseInt(index)).items;
		}
		return true;
	}

	/**
	 * Whether the topic is one of the links of the product family's own TOC, that is, the first
	 * topic of one of its products.
	 */
	public static boolean isFamilyLink(Repository repo, String csName, String href, Locale locale) {
		for (Toc family : new FamilyTocBuilder().build(repo, csName, csName + "/toc", locale)) {
			for (Toc link : family.items) {
				if (href != null && href.equals(link.href)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The context path of a topic, falling back through the locales of the TOCs.
	 */
	private static String findContextPath(String csName, String href, Locale locale) {
		Locale l = locale == null ? Locales.NO_LOCALE : locale;
		String path = getContextPath(csName, href, l);
		while (path == null && !Locales.NO_LOCALE.equals(l)) {
			l = Locales.fallback(l);
			path = getContextPath(csName, href, l);
		}
		return path;
	}

	private static List<Toc> open(Repository repo, String csName, String path, Locale locale) {
		if (ProductFamily.isFamily(csName)) {
			return new FamilyTocBuilder().build(repo, csName, csName + "/toc", locale);
		}
		List<Toc> tocs = new TocFragment(repo, csName + "/toc/", locale).items();
		if (path == null || !path.matches(CONTEXT_PATH)) {
			return tocs;
		}
		List<Toc> level = tocs;
		for (String index : path.split("-")) {
			int i = Integer.parseInt(index);
			if (i >= level.size() || !level.get(i).isStub) {
				break;
			}
			Toc node = level.get(i);
			List<Toc> items = new TocFragment(repo, node.id, locale).items();
			level.set(i, new Toc(node.href, node.id, node.title, items, false, false));
			level = items;
		}
		return tocs;
	}
}
