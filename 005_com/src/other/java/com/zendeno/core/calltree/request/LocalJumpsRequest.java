/*
 * Writes a call tree request whose node ids are sent as string keys built from each node index and
 * a thread id. Two flags go first, then the CallTreeWriter's id data, in which writeId turns each
 * index into a key using jumpKey. A thread id of 0 gives keys with the "C1:" prefix and no thread
 * part.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.util.collections.intervals.Intervals;

import java.io.IOException;

public class LocalJumpsRequest extends CallTreeWriter {
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case; it
     * is read once, when the class is loaded.
     */
    public static boolean LOCAL_TRACKING_JUMPS = Boolean.getBoolean("zendeno.localTrackingJumps");

    private final long threadId;
    private boolean flagC;
    private boolean flagD;

    public LocalJumpsRequest(AggregationLevel aggregationLevel, Intervals intervals, long threadId, TrackingSet tracking) {
        super(aggregationLevel, intervals, tracking);

        this.threadId = threadId;
    }

    public void setFlagC(boolean negatedFlag) {
        this.flagC = negatedFlag;
    }

    public void setFlagD(boolean flagD) {
        this.flagD = flagD;
    }

    @Override
    public void writeIds(DataCursor h1, int version) throws IOException {
        // flagD is written before flagC, so a reader expects them in that order, ahead of the base
        // class data.
        h1.writeBoolean(flagD);
        h1.writeBoolean(flagC);
        super.writeIds(h1, version);
    }

    @Override
    protected void writeId(DataCursor h1, int idx) throws IOException {
        h1.writeUTF(jumpKey(idx, threadId));
    }

    public static String jumpKey(int nodeSerialId, long threadId) {
        // Both numbers are written in base 36. Index 40 with thread 0 gives "C1:14:", and index 40
        // with thread 100 gives "R1:14:2s:".
        return (threadId == 0 ? "C1:" : "R1:") + Integer.toString(nodeSerialId, 36) + ":" + (threadId == 0 ? "" : (Long.toString(threadId, 36) + ":"));
    }
}
