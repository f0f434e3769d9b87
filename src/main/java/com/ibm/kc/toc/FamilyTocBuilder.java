package com.ibm.kc.toc;

import com.ibm.kc.content.Repository;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The table of contents of a product family: the family's welcome page, with one entry for
 * each installed product of the family and, when the family's own book has a TOC, a "show all
 * contents" entry that opens it.
 */
public class FamilyTocBuilder {

	private static final String ALL_CONTENTS = "/toc/all/toc";

	public List<Toc> build(Repository repo, String familyKey, String tocId, Locale locale) {
		Subject family = Taxonomy.subject(familyKey);
		Properties titles = Taxonomy.availableLocales().get(locale);
		List<Toc> items = new ArrayList<Toc>();
		for (Subject product : family.getItems()) {
			if (product == null || repo.getBook(product.getId()) == null) {
				continue;
			}
			List<Toc> root = new TocFragment(repo, product.getId() + "/toc/", locale).items();
			if (!root.isEmpty()) {
				String title = titles != null ? titles.getProperty(product.getId(), product.getName()) : product.getName();
				items.add(Toc.createLazyToc(root.get(0).href, product.getId() + "/toc", title));
			}
		}
		Toc allContents = getShowAllContents(repo, familyKey, locale);
		if (allContents != null) {
			items.add(allContents);
		}
		String title = titles != null ? titles.getProperty(familyKey, family.getName()) : family.getName();
		List<Toc> ans = new ArrayList<Toc>();
		ans.add(Toc.createExpandableToc(ProductFamily.getWelcomePageHref(familyKey), familyKey, title, items));
		return ans;
	}

	/**
	 * The "show all contents" entry of a family: the root of the TOC of the family's own book,
	 * <code>null</code> when it has none.
	 */
	public static Toc getShowAllContents(Repository repo, String familyKey, Locale locale) {
		if (repo.getBook(familyKey) == null) {
			return null;
		}
		Toc root = new TocFragment(repo, familyKey + ALL_CONTENTS, locale).root();
		return root == null ? null : Toc.createLazyToc(root.href, familyKey + ALL_CONTENTS, root.title);
	}
}
