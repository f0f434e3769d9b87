package com.ibm.kc.exceptions;

/**
 * When this exception is thrown and is not wrapped response will be send to 
 * application server error page.
 *
 */
public class KCWebMessageException extends KCException {

	private static final long serialVersionUID = -5566595598656437164L;
	
	
	/**
	 * Helper to avoid using try/catch block when only this exception is needed
	 * @throws KCWebMessageException always thrown with given exception
	 */
	public static KCWebMessageException wrap(KCException e){
		// Never returns. The return type lets callers write throw KCWebMessageException.wrap(e) so
		// the compiler sees the path end.
		throw new KCWebMessageException(e);
	}
	
	private KCException exception = null;

	/**
	 * Create KC exception with custom message will be thrown to application server
	 * If not wrapped - result will be application server error page 
	 * 
	 * @param e exception which will be taken to generate this exception
	 */
	public KCWebMessageException(KCException e) {

		// The status is copied once from e, which must be non-null. A later setException does not
		// change it.
		super(e.getStatus());
		this.exception = e;		
	}

	/**
	 * Retrieves exception from this object
	 * @return KCException which were given in constructor
	 */
	public KCException getException() {
		return exception;
	}

	/**
	 * Sets another exception to this object
	 * @param exception which will be stored in this object
	 */
	public void setException(KCException exception) {
		this.exception = exception;
	}
}
