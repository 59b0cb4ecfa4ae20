/*
 * Decodes a sample of values for a node looked up by id in the IdLookup. After the header it reads
 * a sample time, a ValueKind code and the node id, and then the values if a presence flag is true.
 * The values stay null when the flag is false.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.common.structure.lookup.IdLookup;
import com.zendeno.core.model.NodeInfo;
import com.zendeno.core.model.Value;
import com.zendeno.core.model.ValueKind;
import com.zendeno.core.model.ValueSupport;

import java.io.IOException;
import java.util.ArrayList;

public class ValueResponse extends BaseResponse {
    private long sampleTime;
    private ArrayList<Object> values;
    private IdLookup<NodeInfo> source;

    public ValueResponse(IdLookup<NodeInfo> source_) {
        source = source_;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // The sample time is read with readId, not readLong.
        sampleTime = reader.readId();
        ValueKind kind = ValueKind.fromCode(reader.readInt());
        // The node is looked up before the kind is examined. The two class kinds read through its
        // value lists, so those kinds need an id the lookup knows.
        NodeInfo nodeInfo = source.lookup(reader.readId());
        if (reader.readBoolean()) {
            values = new ArrayList<Object>();
            if (kind == ValueKind.CONCRETE_CLASS || kind == ValueKind.INSTANCE_OF_CLASS) {
                // one value is read for each non-skipped entry of the node
                ArrayList<Value> nodeValues;
                // Concrete-class samples follow the node's concrete value list and instance-of
                // samples its instance value list, so the wire layout depends on that list.
                if (kind == ValueKind.CONCRETE_CLASS) {
                    nodeValues = nodeInfo.getConcreteValues();
                } else {
                    nodeValues = nodeInfo.getInstanceValues();
                }
                for (Value value : nodeValues) {
                    if (!value.isSkipped()) {
                        values.add(value.readValue(reader));
                    }
                }
            } else {
                // Other kinds carry an explicit count, and ValueSupport reads that many values of
                // the kind into the list.
                int valueCount = reader.readInt();
                ValueSupport.readValues(reader, values, kind, valueCount);
            }
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    public long getSampleTime() {
        return sampleTime;
    }

    public ArrayList<Object> getValues() {
        return values;
    }
}
