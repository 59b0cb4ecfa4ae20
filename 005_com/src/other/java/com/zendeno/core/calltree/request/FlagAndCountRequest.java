/*
 * Extends BooleanWriter by appending a second boolean and an int count after the enabled flag. All
 * three fields are written every time, whatever enabled holds.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.DataCursor;

import java.io.IOException;

public class FlagAndCountRequest extends BooleanWriter {
    private boolean flag;
    private int count;

    public FlagAndCountRequest(boolean enabled, boolean flag, int count) {
        super(enabled);
        this.flag = flag;
        this.count = count;
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        super.writeTo(dataCursor, version);
        dataCursor.writeBoolean(flag);
        dataCursor.writeInt(count);
    }
}
