package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

/**
 * Responds 404 NOT_FOUND. The no-argument form uses not_found_exception, and the other form a
 * caller-chosen bundle key.
 */
public class NotFoundException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = 1044341071712120914L;

	
	/**
	 * The default to create a new NotFoundException with the default
	 * message.
	 */
	public NotFoundException() {
		super(Response.Status.NOT_FOUND, "not_found_exception");
	}
	
	/**
	 * Create a new NotFoundException with a custom message.
	 * 
	 * @param messageKey a {@linkplain Messages} key 
	 */	
	public NotFoundException(String messageKey) {
		super(Response.Status.NOT_FOUND, messageKey);
	}
}
