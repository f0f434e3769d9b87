package com.ibm.kc.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticator is to extract the {@link User} from {@link HttpServletRequest}.
 * <p>{@link #authenticate(HttpServletRequest)} should be thread safe.</p>
 */
public interface Authenticator {

	/**
	 * Finds out the login user for the given <code>request</code>, if it is presented. If
	 * there is no login information in request, return <code>null</code>.
	 * 
	 * @param request
	 * @return the login user represented by the request, or <code>null</code> if it is not
	 *         logged in.
	 */
	User authenticate(HttpServletRequest request);
}
