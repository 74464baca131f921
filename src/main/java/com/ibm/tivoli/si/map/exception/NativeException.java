/*
 * Checked exception that carries a message id and its parameter strings through the Message
 * interface; getMessage returns the bare id, so the exception's text is the id itself.
 */
package com.ibm.tivoli.si.map.exception;

import com.ibm.tivoli.si.map.translation.Message;

public class NativeException extends Exception implements Message {

    public String messageId;
    public String[] parameters;

    public NativeException(String messageId, String[] parameters) {
        this.messageId = messageId;
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getParameters.
        this.parameters = parameters;
    }

    @Override
    public String[] getParameters() {
        return parameters;
    }

    @Override
    public String getMessage() {
        return messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
