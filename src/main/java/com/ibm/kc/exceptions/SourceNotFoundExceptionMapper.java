/*
 * Turns a Sources.SourceNotFoundException, such as the one SourceWriter throws for a missing
 * source, into an HTTP 404 response with no entity and an HTML UTF-8 type.
 */
package com.ibm.kc.exceptions;

import com.ibm.kc.utils.Sources;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class SourceNotFoundExceptionMapper implements ExceptionMapper<Sources.SourceNotFoundException> {

	private static final String mediaTypeWithCharset = MediaType.TEXT_HTML + ";charset=UTF-8";
	
	@Override
	public Response toResponse(Sources.SourceNotFoundException exception) {
		return Response.status(Response.Status.NOT_FOUND.getStatusCode()).type(mediaTypeWithCharset).build();
	}
}
