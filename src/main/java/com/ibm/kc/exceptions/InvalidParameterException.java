package com.ibm.kc.exceptions;

public class InvalidParameterException extends KCExceptionWithTranslatedMessage {

	private static final long serialVersionUID = 7355813241968515861L;
	
	/**
	 * Indicates that a form parameter is invalid and the request has failed.
	 * @param parameterName the parameter that caused the response.
	 * @param parameterValue the invalid value of the parameter.
	 */
	public InvalidParameterException(String parameterName, String parameterValue) {
		// No status is given, so this is 400 BAD_REQUEST. The name fills {0} and the value fills
		// {1}.
		super("invalid_parameter_exception", new Object[]{parameterName, parameterValue});
	}

}
