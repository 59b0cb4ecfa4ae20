/*
 * Handles object arrays, whose elements are not a counted block. Each id is preceded by a positive
 * int (from flags 31 on, after a leading array count) or by a true boolean, and a non-positive int
 * or false ends the list. readSection records dataOffset after the leading count and reports or
 * skips ids, readContent collects them, and writeElements copies them out again with their int
 * prefixes. Other array types fall through to PrimitiveArrayDump, with an extra size int before
 * the section in dumps below flags 41.
 */
package com.zendeno.core.e.instance;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.e.heapdump.PrimitiveArrayDump;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;

public class ObjectArrayDump extends PrimitiveArrayDump {

    /**
     * The leading count read by readSection, or -1 when the dump has none; getLengthAlt returns it
     * for object arrays.
     */
    private int arrayCount;

    @Override
    protected void readContent(AbstractBuffer reader, int id) throws IOException {
        if (getType() == HeapItemType.OBJECT_ARRAY) {
            boolean hasCount = reader.getContext().getAnalysisFlags() >= 31;
            while ((hasCount && reader.readInt()>0) || (!hasCount && reader.readBoolean())&& values.size() < 10000) {
                values.add(reader.readId());
            }
            // length is the number of ids collected.
            length = values.size();
        }
        else {
            super.readContent(reader, id);
        }
    }

    @Override
    public long writeElements(AbstractBuffer reader, AgentDataOutput agentDataOutput, int range, long fetchLength) throws IOException {
        if (getType() == HeapItemType.OBJECT_ARRAY) {
            reader.setPosition(dataOffset);
            boolean hasCount = reader.getContext().getAnalysisFlags() >= 31;
            if (hasCount) {
                int count = reader.readInt();
                while (count>0) {
                    // The int prefix is written before each id, so the output keeps the stream's
                    // own layout.
                    agentDataOutput.writeInt(count);
                    agentDataOutput.writeId(reader.readId());
                    count = reader.readInt();
                }
            }
            else {
                while (reader.readBoolean()) {
                    agentDataOutput.writeId(reader.readId());
                }
            }
            // The element count is not tracked here, so -1 is returned.
            return -1;
        }
        else return super.writeElements(reader, agentDataOutput, range, fetchLength);
    }


    @Override
    protected void readSection(AbstractHeapAnalysis heapAnalysis, ObjectVisitor visitor, boolean useNameMap) throws IOException {
        AbstractBuffer reader = heapAnalysis.getHeapReader();
        if (getType() == HeapItemType.OBJECT_ARRAY) {
            boolean hasCount = reader.getContext().getAnalysisFlags() >= 31;
            if (hasCount) arrayCount = reader.readInt();
            else arrayCount = -1;
            loaded = false;
            dataOffset = reader.getPosition();
            length = 0;
            if (visitor == null && !useNameMap) {
                while (((hasCount && reader.readInt()>0) || (!hasCount&& reader.readBoolean())) && length < 1000) {
                    ++length;
                    reader.skipBytes(reader.getIdSize());
                }
            }
            else {
                if (visitor != null){
                    // -1 is sent because ids are counted only while they are read.
                    visitor.writeCount(this, -1);
                }
                while ((hasCount && reader.readInt()>0) || (!hasCount && reader.readBoolean())) {
                    ++length;
                    if (visitor != null) {
                        visitor.writeValue(this, reader.readId(), false, -1);
                    }
                    else {
                        reader.skipBytes(reader.getIdSize());
                    }
                }
            }
        }
        else {
            if (heapAnalysis.getAnalysisFlags()<41) {
                int size = reader.readInt();
                // The extra size replaces the header size only when it is positive.
                if (size>0) this.size = size;
            }
            super.readSection(heapAnalysis, visitor, useNameMap);
        }
    }

    @Override
    public int getLengthAlt() {
        if (type == HeapItemType.OBJECT_ARRAY) return arrayCount;
        else return super.getLengthAlt();
    }
}
