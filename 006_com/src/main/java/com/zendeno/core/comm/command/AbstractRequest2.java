/*
 * Serializes a write-only request as a fixed sequence: an enabled flag, the grouping and liveness
 * ids, an optional call-node filter, a counted list of call-node data, a flag, a counted list of
 * classes and a class-name pattern. CallingClassCommand and ThresholdCommand call this write first
 * and then append their own fields, so reordering these steps shifts their layout too.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.HeapItemClass;

import java.io.IOException;
import java.util.List;

public abstract class AbstractRequest2 implements Message {

    private boolean enabled;
    private GroupingType sessionKey;
    private LivenessMode liveness;
    private CallNode2 profileFilter;
    /**
     * Package-visible and untyped; each element must be a CallNodeData2 or write fails with a
     * ClassCastException.
     */
    List items;
    private boolean flagged;
    private ClassFilter classFilter;

    public AbstractRequest2(boolean enabled, GroupingType sessionKey, LivenessMode liveness, CallNode2 profileFilter, List entries,
            boolean limitSamples, ClassFilter classFilter) {
        this.enabled = enabled;
        this.sessionKey = sessionKey;
        this.liveness = liveness;
        this.profileFilter = profileFilter;
        this.items = entries;
        this.flagged = limitSamples;
        this.classFilter = classFilter;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeBoolean(enabled);
        writer.writeInt(sessionKey.getId());
        writer.writeInt(liveness.getId());
        // A null filter is sent as a single zero byte in place of the filter's own encoding.
        if (profileFilter == null) {
            writer.writeByte(0);
        } else {
            profileFilter.writeTo(writer);
        }
        if (items == null) {
            writer.writeShort(0);
        } else {
            writer.writeShort(items.size());
            for (Object item : items) {
                CallNodeData2 dataNode = (CallNodeData2) item;
                dataNode.writeTo(writer);
            }
        }
        writer.writeBoolean(flagged);
        // Classes are sent only when the filter holds an array; a missing filter or one without
        // classes sends a zero count.
        HeapItemClass[] classes =
                (classFilter != null && classFilter.hasClasses()) ? classFilter.getClasses() : null;
        if (classes == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(classes.length);
            for (HeapItemClass heapItemClass : classes) {
                heapItemClass.write(writer, messageLength);
            }
        }
        // With no filter or no pattern an empty string is sent, so the message always ends with
        // this string.
        String classNamePattern =
                (classFilter != null && classFilter.hasPattern()) ? classFilter.getPattern() : "";
        writer.writeUTF(classNamePattern == null ? "" : classNamePattern);
    }
}
