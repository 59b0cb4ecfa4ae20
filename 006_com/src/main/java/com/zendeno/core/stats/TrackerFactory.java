package com.zendeno.core.stats;

import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.data.stats.ControlObjectResult;
import com.zendeno.core.data.stats.HotSpotCountResult;
import com.zendeno.core.data.stats.HotSpotTimeResult;
import com.zendeno.core.data.stats.TrackingResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a probe tracker result is made of (its kind, label, column names and value type), written
 * to a snapshot in front of the result's data so that read can create an empty result of the same
 * shape for the data to be loaded into.
 */
public class TrackerFactory {

    public static final int CONTROL_OBJECTS = 0;
    public static final int HOT_SPOT_COUNT = 1;
    public static final int HOT_SPOT_TIME = 2;

    private final int kind;
    private final String label;
    private final String[] typeNames;
    private final ProbeValueType valueType;

    public TrackerFactory(int kind, String label, String[] typeNames, ProbeValueType valueType) {
        this.kind = kind;
        this.label = label;
        this.typeNames = typeNames;
        this.valueType = valueType;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(kind);
        out.writeUTF(label);
        int count = typeNames == null ? 0 : typeNames.length;
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(typeNames[i]);
        }
        out.writeInt(valueType == null ? -1 : valueType.ordinal());
    }

    /**
     * A loaded result has no live session, so it gets no owner; its series are built here and
     * filled by the result's load.
     */
    public static TrackingResult read(DataInput in, AbstractConnection connection) throws IOException {
        int kind = in.readInt();
        String label = in.readUTF();
        String[] typeNames = new String[in.readInt()];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = in.readUTF();
        }
        int valueTypeIndex = in.readInt();
        ProbeValueType valueType = valueTypeIndex < 0 ? null : ProbeValueType.values()[valueTypeIndex];
        TrackingResult result;
        if (kind == HOT_SPOT_COUNT) {
            result = new HotSpotCountResult(null, label);
        } else if (kind == HOT_SPOT_TIME) {
            result = new HotSpotTimeResult(null, label);
        } else {
            result = new ControlObjectResult(null, label, typeNames, valueType);
        }
        result.initialize();
        return result;
    }
}
