package com.ibm.kc.toc;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One node of a book's table of contents, addressed by a TOC path: <code>book/toc</code> (or
 * <code>book/toc/all/toc</code>, the "show all contents" of a product family) for the root of the
 * book's TOC, or the id of a node as the TOC parsers give it,
 * <code>book/&lt;toc file&gt;[/&lt;index path&gt;]</code>.
 */
public class TocFragment {

	private static final Pattern NODE_ID = Pattern.compile("([^/]+)/(.+?)(?:/(\\d+(?:-\\d+)*))?");
	private static final String ROOT = "toc";
	private static final String ALL_CONTENTS = "toc/all/toc";

	private final Repository repo;
	private final Locale locale;
	private final Toc root;

	public TocFragment(Repository repo, String tocPath) {
		this(repo, tocPath, Locales.NO_LOCALE);
	}

	public TocFragment(Repository repo, String tocPath, Locale locale) {
		this.repo = repo;
		this.locale = locale == null ? Locales.NO_LOCALE : locale;
		this.root = find(tocPath);
	}

	/**
	 * The node itself, <code>null</code> when the path names none.
	 */
	public Toc root() {
		return root;
	}

	/**
	 * The items of the node, one level: wrappers are replaced by the items they bring in, and an
	 * item that has items of its own is a stub.
	 */
	public List<Toc> items() {
		List<Toc> ans = new ArrayList<Toc>();
		if (root != null) {
			addItems(root, ans);
		}
		return ans;
	}

	private void addItems(Toc toc, List<Toc> ans) {
		List<Toc> children = TocVisitor.expanded(toc, locale, repo);
		if (children == null) {
			return;
		}
		for (Toc child : children) {
			if (TocUtils.isWrapper(child)) {
				addItems(child, ans);
			} else {
				List<Toc> grandChildren = TocVisitor.expanded(child, locale, repo);
				if (grandChildren == null || grandChildren.isEmpty()) {
					ans.add(child);
				} else {
					ans.add(Toc.createLazyToc(child.href, child.id, child.title));
				}
			}
		}
	}

	private Toc find(String tocPath) {
		if (tocPath == null) {
			return null;
		}
		while (tocPath.endsWith("/")) {
			tocPath = tocPath.substring(0, tocPath.length() - 1);
		}
		Matcher m = NODE_ID.matcher(tocPath);
		if (!m.matches()) {
			return null;
		}
		String book = m.group(1);
		if (ROOT.equals(m.group(2)) || ALL_CONTENTS.equals(m.group(2))) {
			return parse(book, repo.get(book + ":toc", "ehstoc"));
		}
		Toc node = parse(book, m.group(2));
		if (node != null && m.group(3) != null) {
			for (String index : m.group(3).split("-")) {
				int i = Integer.parseInt(index);
				if (node.items == null || i >= node.items.size()) {
					return null;
				}
				node = node.items.get(i);
			}
		}
		return node;
	}

	private Toc parse(String book, String tocName) {
		Sources.Source source = Locales.NO_LOCALE.equals(locale) ? repo.getResource(book, tocName) : repo.getResource(book,
				tocName, locale);
		return new CachedTocParser(new ByTypeTocParser()).parse(repo, source);
	}
}
