/*
 * Sends the fields of SimpleRequest followed by one extra boolean.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;

import java.io.IOException;

public class FlagRequest extends SimpleRequest {
    private final boolean negatedFlag;

    public FlagRequest(final boolean flag, final boolean negatedFlag) {
        super(flag);
        this.negatedFlag = negatedFlag;
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        super.writeTo(h1, version);
        // The extra flag comes after every field the superclass writes.
        h1.writeBoolean(negatedFlag);
    }
}
