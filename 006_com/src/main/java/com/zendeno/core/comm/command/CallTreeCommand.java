/*
 * Serializes a write-only call-tree request in a fixed order: enabled flag, grouping id, counted
 * class ids, optional filter, counted call-node data, limit and thread-state id. Subclasses fix
 * some constructor arguments and append extra fields after this output, so changing the order here
 * shifts theirs.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CallTreeCommand implements Message {

    private boolean enabled;
    private GroupingType sessionKey;
    /**
     * Untyped; each element must be a Long, which is written with writeLongValue.
     */
    private Set classIds;
    private CallNode2 filter;
    private ThreadState scope;
    private List entries;
    /**
     * Not set by this constructor, so it is written as 0 unless a subclass assigns it.
     */
    protected int limit;

    public CallTreeCommand(boolean enabled, GroupingType sessionKey, Set classIds, CallNode2 filter,
            List entries, ThreadState scope) {
        this.enabled = enabled;
        this.sessionKey = sessionKey;
        this.classIds = classIds;
        this.filter = filter;
        this.entries = entries;
        this.scope = scope;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeBoolean(enabled);
        writer.writeInt(sessionKey.getId());
        if (classIds == null) {
            writer.writeShort(0);
        } else {
            writer.writeShort(classIds.size());
            for (Iterator iterator = classIds.iterator(); iterator.hasNext();) {
                Long id = (Long) iterator.next();
                writer.writeLongValue(id.longValue());
            }
        }
        // A null filter becomes one zero byte; null id or entry collections become a zero short
        // count.
        if (filter == null) {
            writer.writeByte(0);
        } else {
            filter.writeTo(writer);
        }
        if (entries == null) {
            writer.writeShort(0);
        } else {
            writer.writeShort(entries.size());
            for (Object item : entries) {
                CallNodeData2 dataNode = (CallNodeData2) item;
                dataNode.writeTo(writer);
            }
        }
        writer.writeInt(limit);
        // sessionKey and scope must be non-null, or write throws NullPointerException.
        writer.writeInt(scope.getId());
    }
}
