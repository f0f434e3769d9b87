package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

/**
 * Responds 409 CONFLICT, with the translated text chosen by the message key.
 */
public class ConflictException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = -1419727900869522214L;

	/**
	 * The default to create a new ConflictException with the default
	 * message.
	 */
	public ConflictException() {
		super(Response.Status.CONFLICT, "conflict_exception");
	}
	
	/**
	 * Create a new ConflictException with a custom message.
	 * 
	 * @param customMessageKey a {@linkplain Messages} key 
	 */
	public ConflictException(String customMessageKey) {
		// Takes a caller-chosen bundle key and no substitution parameters.
		super(Response.Status.CONFLICT, customMessageKey);
	}
}
