/*
 * Write-only request that sends an id together with the type code and source address taken from an
 * ObjectRecord.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.model.ObjectRecord;
import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class ObjectRecordRequest implements Request {

    private ObjectRecord target;
    private long id;

    public ObjectRecordRequest(ObjectRecord target, long id) {
        this.target = target;
        this.id = id;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeLongValue(id);
        // target, its type and its source must all be non-null here.
        out.writeInt(target.getType().getCode());
        out.writeLongValue(target.getSource().getAddress());
    }

}
