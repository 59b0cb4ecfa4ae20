package com.zendeno.core.b.f.messages;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Asks for the biggest objects of the set at the index. Collecting groups them by class loader,
 * recursive gives the top-level dominators grouped by class; otherwise the single objects above
 * the size threshold are returned.
 */
public class ObjectsRequest implements ProfileSerializable {
    private int dataSetIndex;
    private boolean collecting;
    private boolean recursive;

    public ObjectsRequest(int dataSetIndex, boolean collecting, boolean recursive) {
        this.dataSetIndex = dataSetIndex;
        this.collecting = collecting;
        this.recursive = recursive;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public boolean isCollecting() {
        return collecting;
    }

    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        dataSetIndex = in.readInt();
        collecting = in.readBoolean();
        recursive = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(dataSetIndex);
        out.writeBoolean(collecting);
        out.writeBoolean(recursive);
    }
}
