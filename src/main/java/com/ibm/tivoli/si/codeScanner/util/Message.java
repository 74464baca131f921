package com.ibm.tivoli.si.codeScanner.util;

/**
 * A message id and its parameters, to be translated on the page.
 */
public interface Message {
	String getMessageId();

	String[] getParameters();
}
