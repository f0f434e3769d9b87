package com.ibm.kc.exceptions;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps {@link KCException}s to the response carried by the exception.
 */
@Provider
public class KCExceptionMapper implements ExceptionMapper<KCException> {

	@Context
	HttpServletRequest request;

	/**
	 * Convert a KCException to a JAX-RS Response.
	 * 
	 * @param ex the KCException
	 * @return a Response representing the KCException for a REST API
	 */
	@Override
	public Response toResponse(KCException ex) {
		// Returns the exception's own response. JAX-RS prefers the mapper for the closest
		// exception type, so subclasses that have their own mapper do not come here.
		return ex.getResponse();
	}
	
	

}
