/*
 * Write-only request whose whole payload is one int count; reading it back throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class CountRequest implements Request {

    private int count;

    public CountRequest(int count) {
        this.count = count;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeInt(count);
    }

}
