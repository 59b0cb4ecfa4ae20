package com.zendeno.agent.probe;

/**
 * Call site that is handed from the thread that starts an asynchronous task to the thread that
 * runs it. Besides the call site id it keeps the call tree id, the thread id and the time stamp of
 * the starting thread, which the payload of the task copies (see BasePayloadInfo.copyData).
 */
public class AsyncSite extends CallSite {
    private final int callTreeId;
    private final long threadId;
    private final long timeStampMicro;

    public AsyncSite(int id, int callTreeId, long threadId, long timeStampMicro) {
        super(id);
        this.callTreeId = callTreeId;
        this.threadId = threadId;
        this.timeStampMicro = timeStampMicro;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * The id of the starting thread's data; 0 when the site was created without captured data.
     */
    public long getSequenceId() {
        return threadId;
    }

    public long getTimeStampMicro() {
        return timeStampMicro;
    }

    /**
     * Async site whose call site and payload the agent has not registered yet: the first user
     * registers them (ProbeHandler.registerCallSite and registerPayload).
     */
    public static class FlaggedAsyncSite extends AsyncSite {
        public FlaggedAsyncSite(int id, int callTreeId, long threadId, long timeStampMicro) {
            super(id, callTreeId, threadId, timeStampMicro);
        }

        public boolean isDeferredCallSite() {
            return getId() != 0;
        }

        /**
         * A payload is registered only for a site that carries the starting thread's call tree.
         */
        public boolean isDeferredPayload() {
            return getCallTreeId() != 0;
        }

        public int getPayloadId() {
            return getCallTreeId();
        }
    }
}
