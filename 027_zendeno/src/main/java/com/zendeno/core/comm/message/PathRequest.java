package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Asks for paths from an object towards the GC roots: the start object, how many paths at most
 * (0 for all), whether to follow only objects held in the index, and whether references through
 * instance fields of reference objects count.
 */
public class PathRequest extends Message {

    private long startId;
    private int limit;
    private boolean useIndex;
    private boolean includeFieldRefs;

    public PathRequest(int snapshotIndex, long startId, int limit, boolean useIndex, boolean includeFieldRefs) {
        super(snapshotIndex);
        this.startId = startId;
        this.limit = limit;
        this.useIndex = useIndex;
        this.includeFieldRefs = includeFieldRefs;
    }

    public PathRequest() {
        super(0);
    }

    @Override
    public void readFrom(DataReader in) throws IOException {
        super.readFrom(in);
        startId = in.readLong();
        limit = in.readInt();
        useIndex = in.readBoolean();
        includeFieldRefs = in.readBoolean();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        out.writeLong(startId);
        out.writeInt(limit);
        out.writeBoolean(useIndex);
        out.writeBoolean(includeFieldRefs);
    }

    public long getStartId() {
        return startId;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isUseIndex() {
        return useIndex;
    }

    public boolean isIncludeFieldRefs() {
        return includeFieldRefs;
    }
}
