package com.ibm.kc.exceptions;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps {@link KCExceptionWithErrorObject}s to responses carrying the error object
 * with the status of the exception.
 */
@Provider
public class KCExceptionWithErrorObjectMapper implements ExceptionMapper<KCExceptionWithErrorObject> {
	@Context
	HttpServletRequest request;

	@Override
	public Response toResponse(KCExceptionWithErrorObject ex) {
		// The response carries the ErrorObject as entity with the exception's status. Turning it
		// into JSON is left to the entity provider.
		return ex.getResponse();
	}


}
