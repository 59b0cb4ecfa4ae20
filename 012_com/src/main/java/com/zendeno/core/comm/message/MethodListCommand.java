/*
 * Extends the int-carrying request with an enabled flag, an optional call-tree filter and a
 * counted list of node data. After the request id and the int, the layout is the flag, then the
 * filter or a single 0 byte, then a short count, then each entry in its own encoding.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.List;

public class MethodListCommand extends IntCommand {
    private boolean enabled;
    private CallTreeNode filter;
    List<CallTreeNode.NodeData> entries;

    public MethodListCommand(int id, int value, boolean enabled, CallTreeNode filter, List<CallTreeNode.NodeData> entries) {
        super(id, value);

        this.enabled = enabled;
        this.filter = filter;
        this.entries = entries;
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        dataWriter.writeBoolean(enabled);

        // A missing filter is sent as byte 0 in place of the node's own encoding.
        if (filter == null) {
            dataWriter.writeByte(0);
        } else {
            filter.writeTo(dataWriter);
        }

        // Null entries are sent as count 0, the same as an empty list.
        if (entries == null) {
            dataWriter.writeShort(0);
        } else {
            dataWriter.writeShort(entries.size());

            for (CallTreeNode.NodeData nodeData : entries) {
                nodeData.writeTo(dataWriter);
            }
        }
    }
}
