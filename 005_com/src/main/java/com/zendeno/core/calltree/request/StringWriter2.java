/*
 * Wraps one string and writes it with writeUTF. The value is available through getValue, and
 * readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

public class StringWriter2 implements ObjectReadable {
    private String value;

    public StringWriter2(String value) {
        this.value = value;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeUTF(value);
    }

    public String getValue() {
        return value;
    }
}
