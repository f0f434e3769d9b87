package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

public class EntityTooLargeException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = 2851273442098109764L;

	
	/**
	 * Indicates that a parameter is too large.
	 * @param parameterName the parameter that caused the response.
	 */
	public EntityTooLargeException(String parameterName) {
		// Responds 412 PRECONDITION_FAILED, not 413. The parameter name fills substitution {0}.
		super(Response.Status.PRECONDITION_FAILED, "entity_too_large", new Object[]{parameterName});
	}

}
