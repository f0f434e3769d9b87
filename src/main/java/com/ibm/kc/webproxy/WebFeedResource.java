/*
 * Deprecated JSON endpoint at /webfeed that refuses every feed request with a forbidden error,
 * whatever url and count are given.
 */
package com.ibm.kc.webproxy;

import com.ibm.kc.api.WebFeedServiceEndpoint;
import com.ibm.kc.exceptions.ForbiddenException;
import com.ibm.kc.exceptions.KCWebMessageException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/webfeed")
@Deprecated
@Produces("application/json")
public class WebFeedResource implements WebFeedServiceEndpoint {

	@Context
	protected HttpServletRequest req;
	
	@Override
	public WebFeed getWebFeed(final String url, final int count) {
		throw KCWebMessageException.wrap(new ForbiddenException());
	}

}
