package com.zendeno.agent;

/**
 * Timing data of one payload as the frontend receives it: call tree id, thread manager id, the
 * runnable, waiting, blocked and net I/O times and the time stamp, in that wire order, plus the
 * number of calls. Subclasses read the record and supply type and description.
 */
public class BasePayloadInfo {
    private static final int DATA_LENGTH = 7;
    private static final int
        DATA_CALL_TREE_ID = 0,
        DATA_THREAD_MANAGER_ID = 1,
        DATA_RUNNABLE = 2,
        DATA_WAITING = 3,
        DATA_BLOCKED = 4,
        DATA_NETIO = 5,
        DATA_TIMESTAMP = 6;

    /**
     * Layout is also the wire layout: the seven entries are read in index order.
     */
    private final long[] data = new long[DATA_LENGTH];
    protected int count = 1;
    protected BasePayloadInfo next;

    public final long[] getData() {
        return data;
    }

    public final int getCount() {
        return count;
    }

    public final void setCallTreeId(long callTreeId) {
        data[DATA_CALL_TREE_ID] = callTreeId;
    }

    protected final void setThreadManagerId(long threadManagerId) {
        data[DATA_THREAD_MANAGER_ID] = threadManagerId;
    }

    public final long getRunnableMicro() {
        return data[DATA_RUNNABLE];
    }

    public final long getWaitingMicro() {
        return data[DATA_WAITING];
    }

    public final long getBlockedMicro() {
        return data[DATA_BLOCKED];
    }

    public final long getNetioMicro() {
        return data[DATA_NETIO];
    }

    public final long getTimeStampMicro() {
        return data[DATA_TIMESTAMP];
    }

    /**
     * The following payload of the same node, null for the last one.
     */
    public BasePayloadInfo getNext() {
        return next;
    }

    /**
     * Makes the time stamp relative to the VM start; clamps to 0 when it predates the start.
     */
    public void substractVmStartTime(long vmStartTimestamp) {
        data[DATA_TIMESTAMP] -= vmStartTimestamp;
        if (data[DATA_TIMESTAMP] < 0)
            data[DATA_TIMESTAMP] = 0;
    }
}
