package com.ibm.tivoli.si.event;

/**
 * The JSON of an event lacks what the event needs.
 */
public class JSEventInvalidJSONException extends Exception {
	public JSEventInvalidJSONException(String message) {
		super(message);
	}
}
