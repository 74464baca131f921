package com.ibm.tivoli.si.codeScanner.util;

/**
 * Exception representing a native error, identified by a message id and its
 * parameters so it can be translated to a localized message.
 * 
 */
public class NativeException extends Exception implements Message {

	public String messageId;
	public String[] parameters;

	public NativeException(String messageId, String[] parameters) {
		this.messageId = messageId;
		this.parameters = parameters;
	}

	@Override
	public String[] getParameters() {
		return this.parameters;
	}

	/**
	 * Returns the message id rather than readable text; the parameters come separately from
	 * getParameters.
	 */
	@Override
	public String getMessage() {
		return this.messageId;
	}

	@Override
	public String getMessageId() {
		return this.messageId;
	}

}
