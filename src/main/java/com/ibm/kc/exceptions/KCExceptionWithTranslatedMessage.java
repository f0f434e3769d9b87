package com.ibm.kc.exceptions;

import com.ibm.kc.Messages;

import javax.ws.rs.core.Response;

/**
 * An exception that echoes a message retrieved from a message
 * bundle and substitutes parameters for the language provided by the current 
 * locale. The entity response is the message with the substituted parameters.
 *
 *
 */
public class KCExceptionWithTranslatedMessage extends KCException {

	private static final long serialVersionUID = 5017638284837101515L;

	protected String messageKey;

	/**
	 * Held by reference, not copied. Indexes follow MessageFormat, so element 0 fills {0}.
	 */
	protected Object[] substitutionParameters;

	/**
	 * Create a new KCExceptionWithTranslatedMessage with the supplied key and no
	 * substitution parameters. The HTTP status is BAD_REQUEST.
	 * @param messageKey The message key that maps to a message in a message bundle.
	 */
	public KCExceptionWithTranslatedMessage(String messageKey) {
		// Passes null parameters, which getMessageSubstitutionParameters then returns as null.
		this(Response.Status.BAD_REQUEST, messageKey, null);
	}

	/**
	 * Create a new KCExceptionWithTranslatedMessage with the supplied key and substitution
	 * parameters. The HTTP status is BAD_REQUEST.
	 * @param messageKey The message key that maps to a message in a message bundle.
	 * @param messageSubstitutionParameters Parameters to insert into the message, based
	 *                                      on {@link java.text.MessageFormat} semantics.
	 */
	public KCExceptionWithTranslatedMessage(String messageKey, Object[] messageSubstitutionParameters) {
		this(Response.Status.BAD_REQUEST, messageKey, messageSubstitutionParameters);
	}

	/**
	 * Create a new KCExceptionWithTranslatedMessage with the supplied status and message key
	 * and no substitution parameters.
	 * @param status the HTTP response status code
	 * @param messageKey The message key that maps to a message in a message bundle.
	 */
	public KCExceptionWithTranslatedMessage(Response.Status status, String messageKey) {
		this(status, messageKey, null);
	}

	/**
	 * Create a new KCExceptionWithTranslatedMessage with the supplied status, message key,
	 * and substitution parameters.
	 * @param status the HTTP response status code
	 * @param messageKey The message key that maps to a message in a message bundle.
	 * @param messageSubstitutionParameters Parameters to insert into the message, based
	 *                                      on {@link java.text.MessageFormat} semantics.
	 */
	public KCExceptionWithTranslatedMessage(Response.Status status, String messageKey, Object[] messageSubstitutionParameters) {
		// The response made here has a status and no entity.
		// KCExceptionWithTranslatedMessageMapper adds the translated message when the exception is
		// mapped.
		super(status);
		this.messageKey = messageKey;
		this.substitutionParameters = messageSubstitutionParameters;
	}

	public String getMessageKey() {
		return this.messageKey;
	}

	public Object[] getMessageSubstitutionParameters() {
		return this.substitutionParameters;
	}



	/**
	 * Resolves the message through Messages on each call, so getMessage and getLocalizedMessage
	 * give the translated text. A null key gives class and status only.
	 */
	@Override
	public String toString() {
		Response r = this.getResponse();
		if (r != null) {
			if (this.messageKey != null) {
				return this.getClass().getName() + ":" + r.getStatus() + ":" + Messages.getMessage(this.messageKey, this.substitutionParameters);
			} else {
				return this.getClass().getName() + ":" + r.getStatus();
			}
		}
		return super.toString();
	}

}
