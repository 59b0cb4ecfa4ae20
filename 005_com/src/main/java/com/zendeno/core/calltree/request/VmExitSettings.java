/*
 * Write-only carrier of one int, sent as a single writeInt. readFrom always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

public class VmExitSettings implements ObjectReadable {

    private int value;

    public VmExitSettings(int value) {
        this.value = value;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeInt(value);
    }

}
