package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.comm.CommObject;
import com.zendeno.core.comm.CommOutputStream;

import java.io.IOException;

/**
 * Base of the answers read from the agent. The base carries no fields on the wire; subclasses read
 * their own after super.readFrom. Answers are only received, never sent.
 */
public abstract class ResponseBase implements CommObject {

    public void readFrom(CommInputStream in) throws IOException {
    }

    public void send(CommOutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Whether the answer refers to objects through the id mapping of the connection.
     */
    public abstract boolean usesMapping();

    /**
     * Whether the answer is complete by itself, so the waiting request can be released.
     */
    public abstract boolean isReady();

    /**
     * Whether the answer is a list that further answers continue.
     */
    public boolean isListed() {
        return false;
    }
}
