/*
 * Reports a bad request as HTTP 400 with a translated message, using the key
 * "bad_request_exception" unless a message key is given.
 */
package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

public class BadRequestException extends KCExceptionWithTranslatedMessage {

    private static final long serialVersionUID = -3106228186128432285L;

    public BadRequestException() {
    	super(Response.Status.BAD_REQUEST, "bad_request_exception");
    }

     public BadRequestException(String messageKey) {
    	super(Response.Status.BAD_REQUEST, messageKey);
    }
}
