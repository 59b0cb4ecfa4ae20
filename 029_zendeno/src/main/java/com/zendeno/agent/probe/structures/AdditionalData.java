package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One additional data field a probe declares in its meta data: its name, its data type and, for
 * control object data, whether it is the primary field.
 */
public class AdditionalData {
    private final String name;
    private final DataType dataType;
    private final boolean primary;

    public AdditionalData(String name, DataType dataType, boolean primary) {
        this.name = name;
        this.dataType = dataType;
        this.primary = primary;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isMarked() {
        return primary;
    }

    /**
     * The code that stands before a value of this type in an event; 0 ends the list and 1 marks a
     * missing value, so the codes of the types start at 2.
     */
    public static int getTypeCode(DataType dataType) {
        return dataType.getIntValue();
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeInt(getTypeCode(dataType));
        out.writeBoolean(primary);
    }

    public static AdditionalData read(DataInput in, int version) throws IOException {
        String name = in.readUTF();
        DataType dataType = DataType.fromIntValue(in.readInt());
        boolean primary = in.readBoolean();
        return new AdditionalData(name, dataType, primary);
    }
}
