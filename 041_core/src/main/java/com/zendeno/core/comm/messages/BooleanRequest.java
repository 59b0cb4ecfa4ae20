package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.core.comm.MessageInput;
import com.zendeno.core.comm.MessageOutput;

import java.io.IOException;

/**
 * Base for one-flag requests; subclasses that add fields write them after this boolean.
 */
public class BooleanRequest implements Request {

    private boolean value;

    public BooleanRequest(boolean value) {
        this.value = value;
    }

    public void readFrom(MessageInput in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(MessageOutput out) throws IOException {
        out.writeBoolean(this.value);
    }

}
