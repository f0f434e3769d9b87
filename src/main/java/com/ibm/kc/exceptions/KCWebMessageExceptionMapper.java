package com.ibm.kc.exceptions;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This mapper picks all {@link KCWebMessageException} and references error page by sending error
 * to response which will redirect to applications error page.
 * @see KCWebMessageException
 *
 */
@Provider
public class KCWebMessageExceptionMapper implements ExceptionMapper<KCWebMessageException>{
	
	private final static Logger LOG = LoggerFactory.getLogger(KCWebMessageExceptionMapper.class);
	
	@Context
	HttpServletResponse response;
	
	/** 
	 * Sends info to application server so it will display error page
	 **/
	@Override
	public Response toResponse(KCWebMessageException kcWebMessageException) {
		// The error page comes from the servlet container through sendError; this mapper returns
		// no Response of its own.
		try{
			// Without an injected servlet response, nothing is sent.
			if(response != null){
				KCException kcException = kcWebMessageException.getException();
				if (kcException instanceof KCExceptionWithTranslatedMessage) {
					KCExceptionWithTranslatedMessage kcExceptionTranslated = (KCExceptionWithTranslatedMessage) kcException;
					// For translated exceptions, the message key is sent as the error message.
					response.sendError(kcExceptionTranslated.getStatus().getStatusCode(), kcExceptionTranslated.getMessageKey());
				} else {
					response.sendError(kcException.getStatus().getStatusCode());
				}
			}
		}catch (IOException e) {
			LOG.error("Error sending to error page: {}",e.getLocalizedMessage(), e);
		}		
		return null;
	}

}
