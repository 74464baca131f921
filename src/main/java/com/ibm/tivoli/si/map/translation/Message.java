package com.ibm.tivoli.si.map.translation;

/**
 * A message id and its parameters, to be translated on the page.
 */
public interface Message {
	String getMessageId();

	String[] getParameters();
}
