/*
 * Write-only settings payload combining an enabled flag, an aggregation mode, a set of ids, an
 * optional call-tree filter, node data entries and a thread status value. writeTo sends these in
 * the same order as the constructor arguments. The enabled flag is the only field that can change
 * after construction, through setEnabled, so one payload can be sent again with a different flag.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ProbeSettingsPayload implements Streamable {
    private boolean enabled;
    private AggregationSettings mode;
    private Set<Long> ids;
    private CallTreeNode filter;
    private ThreadStatus2 settings;
    private List<CallTreeNode.NodeData> entries;

    public ProbeSettingsPayload(boolean enabled, AggregationSettings mode, Set<Long> ids, CallTreeNode filter, List<CallTreeNode.NodeData> entries, ThreadStatus2 settings) {
        this.enabled = enabled;
        this.mode = mode;
        this.ids = ids;
        this.filter = filter;
        this.entries = entries;
        this.settings = settings;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void readFrom(DataReader stream) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writeBoolean(enabled);

        // mode and settings are written without null checks, so both must be non-null; ids, filter
        // and entries may be null.
        dataWriter.writeInt(mode.getCode());

        if (ids == null) {
            dataWriter.writeShort(0);
        } else {
            dataWriter.writeShort(ids.size());

            for (Long id : ids) {
                dataWriter.writePointer(id);
            }
        }

        // Uses the same null encodings as MethodListCommand: byte 0 for no filter and count 0 for
        // no entries.
        if (filter == null) {
            dataWriter.writeByte(0);
        } else {
            filter.writeTo(dataWriter);
        }
        
        if (entries == null) {
            dataWriter.writeShort(0);
        } else {
            dataWriter.writeShort(entries.size());

            for (CallTreeNode.NodeData nodeData : entries) {
                nodeData.writeTo(dataWriter);
            }
        }
        
        dataWriter.writeInt(settings.getId());
    }
}
