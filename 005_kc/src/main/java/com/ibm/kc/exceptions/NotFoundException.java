package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

/**
 *This class is an exception thrown by KC code when 404 Not found error happens
 */
public class NotFoundException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = 1044341071712120914L;

	public NotFoundException() {
		super(Response.Status.NOT_FOUND, "not_found_exception");
	}

}
