package com.ibm.kc.taxonomy;

import com.ibm.kc.Instance;
import com.ibm.kc.content.Repository;

import org.apache.commons.lang.StringUtils;

/**
 * Product families: taxonomy subjects marked <code>&lt;othermeta name="val_type" content="family"/&gt;</code>,
 * whose welcome page is the <code>landing.page</code> of the family's book when it has one, and
 * <code>welcome</code> (the generic product welcome page) otherwise.
 */
public final class ProductFamily {

	private static final String LANDING_PAGE = "landing.page";
	private static final String GENERIC_WELCOME_PAGE = "welcome";

	public static boolean isFamily(String key) {
		return Taxonomy.subject(key).isFamily();
	}

	/**
	 * The landing page of the family's book, relative to the book; <code>null</code> when it has none.
	 */
	public static String getLandingPage(String key) {
		String landingPage = Instance.getRepository().get(key + ':' + LANDING_PAGE);
		return StringUtils.isBlank(landingPage) ? null : landingPage;
	}

	/**
	 * The welcome page of the family, relative to the family.
	 */
	public static String getWelcomePage(String key) {
		String landingPage = getLandingPage(key);
		return landingPage != null ? landingPage : GENERIC_WELCOME_PAGE;
	}

	public static String getWelcomePageHref(String key) {
		return key + '/' + getWelcomePage(key);
	}

	/**
	 * Whether a book of the family's products is installed.
	 */
	public static boolean hasInstalledChildren(String key) {
		Repository repo = Instance.getRepository();
		for (Subject child : Taxonomy.subject(key).getItems()) {
			if (child != null && repo.getBook(child.getId()) != null) {
				return true;
			}
		}
		return false;
	}

	private ProductFamily() {
	}
}
