package com.ibm.kc.exceptions;

import javax.ws.rs.core.Response;

/**
 * create this exception with an error object to return to the client.
 *
 */
public class KCExceptionWithErrorObject extends KCException {

	private static final long serialVersionUID = -3927763180819034795L;

	private ErrorObject eo;
	
	public KCExceptionWithErrorObject(ErrorObject eo) {
		this(Response.Status.BAD_REQUEST, eo);
	}

	public KCExceptionWithErrorObject(Response.Status status, ErrorObject eo) {
		super(status);
		this.eo = eo;
	}

	@Override
	public Response getResponse() {
		// Built afresh on each call from the superclass status. The entity is the ErrorObject
		// itself, not the JsonObject it builds.
		return Response.status(super.getResponse().getStatus()).entity(eo).build();
	}
}
