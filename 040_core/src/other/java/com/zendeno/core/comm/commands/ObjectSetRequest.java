/*
 * Extends ObjectRequest with a result limit. A request can be built from an id set with either a
 * boolean or an explicit limit, or from a single object id.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ObjectSetRequest extends ObjectRequest {

    private int limit = 0;

    public ObjectSetRequest(GroupingLevel gr, Set<Long> ids, ReferenceList node, List<ReferenceList.NodeData> args, ThreadState tc, boolean all) {
        // When all is true the limit is 10000, and when it is false the limit is 0.
        this(gr, ids, node, args, tc, all ? 10000 : 0);
    }

    public ObjectSetRequest(GroupingLevel gr, Set<Long> ids, ReferenceList node, List<ReferenceList.NodeData> args, ThreadState tc, int limit) {
        super(true, gr, ids, node, args, tc);
        this.limit = limit;
    }

    /**
     * This form keeps the default limit of 0 and uses ThreadState.ALL, with no id set, node or
     * arguments.
     */
    public ObjectSetRequest(GroupingLevel gr, int objectId) {
        super(true, gr, null, null, null, ThreadState.ALL);
        this.objectId = objectId;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(limit);
        writer.writeInt(0);
    }
}
