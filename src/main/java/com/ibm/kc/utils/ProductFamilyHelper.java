/*
 * Builds a welcome-page link for a key: "key/<page>" when the repository holds a non-blank value
 * under "key:landing.page", otherwise "key/welcome" for product-family keys, otherwise null.
 */
package com.ibm.kc.utils;

import com.ibm.kc.content.Repository;

import org.apache.commons.lang.StringUtils;

public class ProductFamilyHelper {
	
	public static String getWelcomePageHref(Repository repo, String key)  {
		String landingPage = getLandingPage(repo, key);
		if (StringUtils.isNotBlank(landingPage)){
			return key + '/' + landingPage;
		}

		if(TaxonomyHelper.isProductFamily(key)) {
			return key + '/' + "welcome";
		}
		
		return null;
	}
	
	private static String getLandingPage(final Repository repo, final String key) {
		return repo.get(key + ':' + "landing.page");
	}
	

}
