package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.core.comm.MessageInput;
import com.zendeno.core.comm.MessageOutput;

import java.io.IOException;

/**
 * Sends a single int count.
 */
public class CountRequest implements Request {

    private int count;

    public CountRequest(int count) {
        this.count = count;
    }

    public void readFrom(MessageInput in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(MessageOutput out) throws IOException {
        out.writeInt(count);
    }

}
