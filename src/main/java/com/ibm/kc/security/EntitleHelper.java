package com.ibm.kc.security;

import com.ibm.kc.content.Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Entitlement checks that treat all content as public and every user as entitled.
 */
public class EntitleHelper {

	/**
	 * Static helpers only; no instances.
	 */
	private EntitleHelper() {

	}

	/**
	 * @param repo
	 * @param srcname
	 * @return false
	 */
	public static boolean isPrivateContent(Repository repo, String srcname) {
		// Every content source is treated as public.
		return false;
	}

	/**
	 * @param repo
	 * @param srcname
	 * @return empty list of sets
	 */
	public static List<Set<String>> getAccessList(Repository repo, String srcname) {
		// A new, empty and modifiable list on every call.
		List<Set<String>> result = new ArrayList<Set<String>>();
		return result;
	}

	/**
	 * @param repo
	 * @param srcname
	 * @return true
	 */
	public static boolean isCurrentUserEntitledFor(Repository repo, String srcname) {
		// Every user is treated as entitled to every source.
		return true;
	}

	/**
	 * Does nothing.
	 *
	 * @param repo
	 * @param key
	 */
	public static void buildRoleMapping(Repository repo, String key) {

	}

	/**
	 * Does nothing.
	 *
	 * @param repo
	 * @param key
	 */
	public static void removeRoleMapping(Repository repo, String key) {

	}

	/**
	 * @param role
	 * @param isInternal
	 * @return empty set
	 */
	public static Set<String> getEntitledContentFor(String role, boolean isInternal) {
		// Immutable empty set; callers cannot add to it, unlike the sets returned by
		// getEntitledContentForCurrentUser and getSCSIProducts.
		return Collections.emptySet();
	}

	/**
	 * @return empty set
	 */
	public static Set<String> getEntitledContentForCurrentUser() {
		// New modifiable set on every call, so callers may add to it.
		Set<String> entitled = new HashSet<String>();
		return entitled;
	}

	/**
	 * Does nothing.
	 */
	public static void reset() {

	}

	/**
	 * @param uid
	 * @return empty set
	 */
	public static Set<String> getSCSIProducts(String uid) {
		Set<String> scsiProducts = new HashSet<String>();
		return scsiProducts;
	}

}
