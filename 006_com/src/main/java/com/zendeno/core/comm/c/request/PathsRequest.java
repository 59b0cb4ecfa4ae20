package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

/**
 * Asks for the reference paths from an object of the heap snapshot to the GC roots (see
 * PathEnumerator); read is not supported.
 */
public class PathsRequest implements Message {
    private Long startId;
    private int limit;
    private boolean stopAtClasses;
    private boolean includeWeakRefs;
    private boolean sortResult;

    public PathsRequest(Long startId, int limit, boolean stopAtClasses, boolean includeWeakRefs, boolean sortResult) {
        this.startId = startId;
        this.limit = limit;
        this.stopAtClasses = stopAtClasses;
        this.includeWeakRefs = includeWeakRefs;
        this.sortResult = sortResult;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        out.writeLongValue(startId.longValue());
        out.writeInt(limit);
        out.writeBoolean(stopAtClasses);
        out.writeBoolean(includeWeakRefs);
        out.writeBoolean(sortResult);
    }

    public Long getStartId() {
        return startId;
    }

    /**
     * The number of paths to collect; 0 means no limit.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Class objects count as roots, so a path ends at the first class reached.
     */
    public boolean isStopAtClasses() {
        return stopAtClasses;
    }

    public boolean isIncludeWeakRefs() {
        return includeWeakRefs;
    }

    /**
     * The path steps inside collections are shown as collection content (the heap filter).
     */
    public boolean isSortResult() {
        return sortResult;
    }
}
