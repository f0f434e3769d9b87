package com.ibm.kc.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The super class of all Knowledge Center exceptions.
 */
public class KCException extends WebApplicationException {

	private static final long serialVersionUID = -5890538501339851802L;

	/**
	 * Creates a new KCException with the default HTTP status BAD_REQUEST.
	 */
	public KCException() {
		super(Response.Status.BAD_REQUEST);
	}

	/**
	 * Create a new KCException with the supplied HTTP Status
	 * 
	 * @param status the HTTP response status code for the exception
	 */
	public KCException(Response.Status status) {
		super(status);
	}

	@Override
	public Response getResponse() {
		return super.getResponse();
	}

	@Override
	public String getMessage() {
		// Delegates to toString so logs show class, status and entity. An override of toString
		// must not call getMessage, or the two recurse.
		return this.toString();
	}

	@Override
	public String getLocalizedMessage() {
		return this.getMessage();
	}

	/**
	 * Falls back to BAD_REQUEST when there is no response. fromStatusCode gives null for a code
	 * with no Status constant.
	 */
	public Response.Status getStatus() {
		Response r = this.getResponse();
		if (r != null) {
			return Response.Status.fromStatusCode(r.getStatus());
		}
		return Response.Status.BAD_REQUEST;
	}

	@Override
	public String toString() {
		Response r = this.getResponse();
		if (r != null) {
			if (r.getEntity() != null) {
				return this.getClass().getName() + ":" + r.getStatus() + ":" + r.getEntity().toString();
			} else {
				return this.getClass().getName() + ":" + r.getStatus();
			}
		}
		
		return super.toString();
	}
}
