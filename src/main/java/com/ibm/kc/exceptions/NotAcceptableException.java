package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

/**
 * Indicates that the request failed with the HTTP status NOT_ACCEPTABLE for the given parameter.
 */
public class NotAcceptableException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = 1598188753722097192L;

	public NotAcceptableException(String parameterName, String parameterValue) {
		// Responds 406. The name and value become substitution parameters {0} and {1}, in that
		// order.
		super(Response.Status.NOT_ACCEPTABLE, "not_acceptable_exception", new Object[]{parameterName, parameterValue});
	}

}
