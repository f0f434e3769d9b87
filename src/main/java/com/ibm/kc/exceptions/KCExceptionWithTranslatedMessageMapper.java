package com.ibm.kc.exceptions;

import com.ibm.kc.TranslatedMessage;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps {@link KCExceptionWithTranslatedMessage} to HTML error responses that match the
 * status of the exception and carry the translated message for the exception's message key.
 */
@Provider
public class KCExceptionWithTranslatedMessageMapper implements ExceptionMapper<KCExceptionWithTranslatedMessage> {
	@Context
	HttpServletRequest request;
	
	static private final String mediaTypeWithCharset = "text/html;charset=UTF-8";

	/**
	 * Convert a KCException to a JAX-RS Response.
	 * 
	 * @param ex the KCException
	 * @return a Response representing the KCException for a REST API
	 */
	@Override
	public Response toResponse(KCExceptionWithTranslatedMessage ex) {
		return convertToResponse(ex);
	}

	/**
	 * Static so callers can build the same HTML response without throwing. Without a message key,
	 * the exception's own status-only response is returned.
	 */
	public static Response convertToResponse(KCExceptionWithTranslatedMessage ex) {
		if (ex.getMessageKey() != null) {
			// Keeps the exception's status, for example 404 for NotFoundException, while replacing
			// the entity.
			int status = ex.getResponse().getStatus();
			return Response.status(status).type(mediaTypeWithCharset).entity(new TranslatedMessage(ex.getMessageKey(), ex.getMessageSubstitutionParameters())).build();
		}
		return ex.getResponse();
	}

}
