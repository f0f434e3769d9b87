/*
 * Turns a Sources.NotModifiedException into an HTTP 304 response with no entity, labelled with a
 * UTF-8 JSON media type.
 */
package com.ibm.kc.exceptions;

import com.ibm.kc.utils.Sources;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotModifiedExceptionMapper implements ExceptionMapper<Sources.NotModifiedException> {

	private static final String mediaTypeWithCharset = "application/json;charset=UTF-8";
	
	@Override
	public Response toResponse(Sources.NotModifiedException exception) {
		return Response.status(Response.Status.NOT_MODIFIED.getStatusCode()).type(mediaTypeWithCharset).build();
	}
}
