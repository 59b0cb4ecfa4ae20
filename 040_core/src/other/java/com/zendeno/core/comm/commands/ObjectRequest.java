package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Shared body of the thread-based requests: subclasses append their own fields after super.write
 * or super.writeBody. Only sent, never read.
 */
public class ObjectRequest extends Command {

    private boolean primary;
    private GroupingLevel grouping;
    private Set<Long> ids;
    private ReferenceList node;
    private List<ReferenceList.NodeData> args;
    private ThreadState threadState;
    protected int objectId;

    public ObjectRequest(boolean primary, GroupingLevel grouping, Set<Long> ids, ReferenceList node, List<ReferenceList.NodeData> args, ThreadState threadState) {
        this.primary = primary;
        this.grouping = grouping;
        this.ids = ids;
        this.node = node;
        this.args = args;
        this.threadState = threadState;
    }

    protected void writeParameters(CommandWriter writer) throws IOException {
        writeBody(writer);
    }

    /**
     * Wire order: primary flag, grouping id, thread ids, node, node data, thread state id, object
     * id.
     */
    public void writeBody(CommandWriter writer) throws IOException {
        writer.writeBoolean(primary);
        writer.writeInt(grouping.getId());

        if (ids == null) {
            writer.writeShort(0);
        } else {
            writer.writeShort(ids.size());
            for (Long id : ids) {
                writer.writeId(id);
            }
        }

        ProfileRequest.writeNode(writer, node, args);

        writer.writeInt(threadState.getId());
        writer.writeInt(objectId);
    }
}
