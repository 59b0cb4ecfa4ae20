/*
 * Extends ProfileRequest with a paging window of an offset and a limit, both sent after the
 * superclass fields.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;
import java.util.List;

public class LimitedRequest extends ProfileRequest {

    private int limit;
    private int offset;

    public LimitedRequest(boolean op, GroupingLevel gr, ObjectLiveness kind, ReferenceList node, List<ReferenceList.NodeData> args, boolean invert, ClassFilter cf, int offset, int limit) {
        super(op, gr, kind, node, args, invert, cf);
        this.limit = limit;
        this.offset = offset;
    }

    public LimitedRequest(boolean op, GroupingLevel gr, ObjectLiveness kind, ReferenceList node, List<ReferenceList.NodeData> args, boolean invert, ClassFilter cf, boolean all) {
        // Setting all gives a limit of 10000, otherwise the limit is 0, and the offset is 0 in
        // both cases.
        this(op, gr, kind, node, args, invert, cf, 0, all ? 10000 : 0);
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        // The limit is written before the offset, the reverse of the constructor's parameter
        // order.
        writer.writeInt(limit);
        writer.writeInt(offset);
    }
}
