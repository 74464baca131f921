/*
 * Plain holder that pairs a message id with its parameter strings for the Message interface;
 * getMessage and getMessageId both return the id, and the array is kept as passed, without
 * copying.
 */
package com.ibm.tivoli.si.map.translation;

public class MessageImpl implements Message {
    public String[] parameters;
    public String messageId;

    public MessageImpl(String messageId, String[] parameters) {
        this.messageId = messageId;
        this.parameters = parameters;
    }

    @Override
    public String[] getParameters() {
        return parameters;
    }

    public String getMessage() {
        return messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
