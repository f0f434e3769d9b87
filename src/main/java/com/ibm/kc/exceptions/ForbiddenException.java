/*
 * Signals HTTP 403 with the forbidden_exception message key for translation.
 */
package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

public class ForbiddenException extends KCExceptionWithTranslatedMessage {
	private static final long serialVersionUID = 2381454137601376924L;

	public ForbiddenException() {
		super(Response.Status.FORBIDDEN, "forbidden_exception");
	}
	
}
