/*
 * Turns a thrown KCExceptionWithTranslatedMessage into the HTTP response sent to the client.
 */
package com.ibm.kc.exceptions;

import com.ibm.kc.TranslatedMessage;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 *This class is to process exception thrown by KC code and convert it to response
 */
@Provider
public class KCExceptionWithTranslatedMessageMapper implements ExceptionMapper<KCExceptionWithTranslatedMessage> {
	
	@Context
	HttpServletRequest request;

	@Override
	public Response toResponse(KCExceptionWithTranslatedMessage ex) {
		return convertToResponse(ex);
	}
	
	public static Response convertToResponse(KCExceptionWithTranslatedMessage ex) {
		// With a message key, the exception's status is kept but the entity becomes a
		// TranslatedMessage built from the key and substitution parameters; without a key, the
		// exception's own response is returned unchanged.
		if (ex.getMessageKey() != null) {
			int status = ex.getResponse().getStatus();
			return Response.status(status).
					entity(new TranslatedMessage(ex.getMessageKey(), ex.getMessageSubstitutionParameters())).
					build();
		} else {
			return ex.getResponse();
		}
	}

}
