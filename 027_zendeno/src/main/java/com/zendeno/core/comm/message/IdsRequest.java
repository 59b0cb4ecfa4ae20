/*
 * Write-only request that sends a list of ids as pointers, together with a depth limit and a
 * recursion flag.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.List;

public class IdsRequest extends Message {

    private static final int TYPE_ID = 6;

    private List<Long> ids;
    private int maxDepth;
    private boolean recursive;

    public IdsRequest(int type, List<Long> ids, int maxDepth, boolean recursive) {
        super(type);
        this.ids = ids;
        this.maxDepth = maxDepth;
        this.recursive = recursive;
    }

    @Override
    public void readFrom(DataReader input) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        // Layout after the base fields: type byte 6, int maxDepth, recursive flag, short id count,
        // then each id as a pointer. A null list is sent as count 0 with no ids.
        out.writeByte(TYPE_ID);
        out.writeInt(maxDepth);
        out.writeBoolean(recursive);
        if (ids == null) {
            out.writeShort(0);
        } else {
            out.writeShort(ids.size());
            for (Long id : ids) {
                out.writePointer(id);
            }
        }
    }
}
