package com.ibm.kc.exceptions;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * this object is used to build an JSON object that looks like this
 * 
 * <pre>
 * {"errorKey":"error_contentsource_share", "error": {"user":"..."
 * }}
 * </pre>
 * 
 * It can be used for a log write-out or it can be send to a client. Use the
 * {@link KCExceptionWithErrorObject} to report this object back to the client.
 *
 */
public class ErrorObject {
	
	public static final String ERROR = "error";
	public static final String ERROR_KEY = "errorKey";
	public static final String ERROR_KEY_ARGUMENT = "errorKeyArgument";
	
	
	
	/**
	 * Always written out as errorKey; a null key becomes JSON null.
	 */
	private String errorKey;
	
	private JsonObject errorStructure;
	
	public ErrorObject(String errorKey) {
		this.errorKey = errorKey;
	}
	
	public ErrorObject(String errorKey, Map<String, String> errorDetails) {
		this.errorKey = errorKey;
		// A null map leaves out the error member, while an empty map gives an empty error object.
		if( errorDetails != null ) {
			this.errorStructure = new JsonObject();
			for( Map.Entry<String, String> e : errorDetails.entrySet() ) {
				// A null value is written as JSON null.
				errorStructure.addProperty(e.getKey(), e.getValue());
			}
		}
	}
	
	public ErrorObject(String errorKey, JsonObject errorStructure) {
		this.errorKey = errorKey;
		// Stored by reference, so later changes to the passed object show up in the built entity.
		this.errorStructure = errorStructure;
	}
	
	/**
	 * Build the object
	 * @return the JSON object with the error key and the error details, if any
	 */
	public JsonObject buildErrorObjectEntity() {
		// Example: key share_failed with details {user: u1} builds
		// {"errorKey":"share_failed","error":{"user":"u1"}}.
		JsonObject result = new JsonObject();
		result.addProperty(ERROR_KEY, errorKey);
		if( errorStructure != null ) {
			result.add(ERROR, errorStructure);
		}
		return result;
	}

	/**
	 * retrieves the key identifying the actual error
	 * @return the error key
	 */
	public String getErrorKey() {
		return this.errorKey;
	}

}
