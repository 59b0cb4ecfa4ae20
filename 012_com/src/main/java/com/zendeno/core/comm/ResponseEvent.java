package com.zendeno.core.comm;

import java.util.EventObject;

/**
 * a response to an event fired previously
 */
public class ResponseEvent extends EventObject {

    /** the response message */
    private MessagePayload response;

    public ResponseEvent(Object source, MessagePayload response) {
        super(source);
        this.response = response;
    }

    /**
     * returns the response message, may be null
     */
    public MessagePayload getResponse() {
        return response;
    }

    /**
     * returns the id of the response message, or -1 if
     * there is no response message:
     * @see MessagePayload#getSequence()
     */
    public int getResponseId() {
        // A missing payload is reported as -1 rather than raising an exception.
        if (response == null) return -1;
        return response.getSequence();
    }
}
