package com.ibm.kc.security;

/**
 * Stand-in for the signed-in user. No sign-in service is part of this program: nobody is ever
 * signed in, as {@link EntitleHelper} treats all content as public.
 */
public class User {

	public static boolean isAuthenticated() {
		return false;
	}
}
