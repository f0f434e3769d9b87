/*
 * An exception that carries an HTTP response, 400 Bad Request unless another status is given, and
 * builds its text from that response, so getMessage, getLocalizedMessage and toString all return
 * the same string.
 */
package com.ibm.kc.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class KCException extends WebApplicationException {

	private static final long serialVersionUID = -5890538501339851802L;

	public KCException() {
        super(Response.Status.BAD_REQUEST);
    }
    
    public KCException(Response.Status status) {
        super(status);
    }
    
    @Override
    public Response getResponse() {
    	return super.getResponse();
    }

    @Override
    public String getMessage() {
        return toString();
    }
    
    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
    
    @Override
    public String toString() {
        // The text is the class name, then the status and then the entity's string, if any, e.g.
        // "…KCException:404:x"; the superclass text is used only when no response is attached.
        Response r = getResponse();
        if (r != null) {
        	if (r.getEntity() != null)
        		return getClass().getName() + ':' + r.getStatus() + ':' + r.getEntity().toString();
        	else 
        		return getClass().getName() + ':' + r.getStatus();
        } else {
            return super.toString();
        }
    }
}
