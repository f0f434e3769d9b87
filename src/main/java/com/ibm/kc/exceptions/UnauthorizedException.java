package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

/**
 * Indicates that the request failed because it requires user authenticated.
 */
public class UnauthorizedException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = 111302570789186799L;

	public UnauthorizedException() {
		// Always responds 401 UNAUTHORIZED with the fixed unauthorized_exception key and no
		// parameters.
		super(Response.Status.UNAUTHORIZED, "unauthorized_exception");
	}


}
