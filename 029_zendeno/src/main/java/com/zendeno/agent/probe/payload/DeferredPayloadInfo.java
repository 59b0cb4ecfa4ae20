/*
 * Chooses and builds deferred payload wrappers, which carry a requested call tree id and treat a
 * negative call tree id as deferred. create picks the class from two flags first and otherwise
 * from the source payload's class marker. This class and its two nested classes repeat the same
 * deferral logic.
 */
package com.zendeno.agent.probe.payload;

public class DeferredPayloadInfo extends TypedPayload
{
    private long requestedTreeId;

    /**
     * Flags win over the marker: aggregatedCallTree gives AggregatedPayloadInfo even for a plain
     * payload. Otherwise a payload with marker CLASS_MARKER_ADDITIONAL_2, such as a
     * DualPayloadInfo, becomes a DeferredDualPayloadInfo, and an unknown marker falls back to this
     * class.
     */
    public static BasePayloadInfo create(BasePayloadInfo p, boolean aggregatedCallTree, boolean separateTimedPayloads)
    {
        if (aggregatedCallTree)
        {
            return new AggregatedPayloadInfo(p);
        }
        if (separateTimedPayloads)
        {
            return new TimedCountPayload(p);
        }

        switch (p.getClassMarker())
        {
            case CLASS_MARKER_WITH_SECONDARY:
                return new AggregatedPayloadInfo(p);

            case CLASS_MARKER_ADDITIONAL_2:
                return new DeferredDualPayloadInfo(p);

            case CLASS_MARKER_ADDITIONAL_4:
                return new DeferredQuadPayloadInfo(p);

            default:
                return new DeferredPayloadInfo(p);
        }
    }

    /**
     * Repeats this class's deferral members because it extends TypedPayload.SamplePayload rather
     * than this class.
     */
    private static class DeferredDualPayloadInfo extends TypedPayload.SamplePayload
    {
        private long requestedTreeId;

        public DeferredDualPayloadInfo(BasePayloadInfo p)
        {
            super(p);
        }

        public long getRequestedCallTreeId()
        {
            return requestedTreeId;
        }

        public void setRequestedCallTreeId(long requestedTreeId)
        {
            this.requestedTreeId = requestedTreeId;
        }

        public boolean isDeferred()
        {
            return getCallTreeId() < 0;
        }

        public void deferredPayloadTree(boolean deferred)
        {
            if (deferred)
                if (type < 0 && type > OFFSET_DEFERRED)
                    type += OFFSET_DEFERRED;
        }
    }

    private static class DeferredQuadPayloadInfo extends TypedPayload.DetailedPayload
    {
        private long requestedTreeId;

        public DeferredQuadPayloadInfo(BasePayloadInfo p)
        {
            super(p);
        }

        public long getRequestedCallTreeId()
        {
            return requestedTreeId;
        }

        public void setRequestedCallTreeId(long requestedTreeId)
        {
            this.requestedTreeId = requestedTreeId;
        }

        public boolean isDeferred()
        {
            return getCallTreeId() < 0;
        }

        public void deferredPayloadTree(boolean deferred)
        {
            if (deferred)
                if (type < 0 && type > OFFSET_DEFERRED)
                    type += OFFSET_DEFERRED;
        }
    }


    protected DeferredPayloadInfo(BasePayloadInfo p)
    {
        super(p);
    }

    public long getRequestedCallTreeId()
    {
        return requestedTreeId;
    }

    public void setRequestedCallTreeId(long requestedTreeId)
    {
        this.requestedTreeId = requestedTreeId;
    }

    public boolean isDeferred()
    {
        return getCallTreeId() < 0;
    }

    /**
     * Only a negative type above OFFSET_DEFERRED is shifted, so -3 becomes -10003, and a second
     * call leaves it alone because -10003 is not above -10000. Non-negative types and a false flag
     * change nothing.
     */
    public void deferredPayloadTree(boolean deferred)
    {
        if (deferred)
            if (type < 0 && type > OFFSET_DEFERRED)
                type += OFFSET_DEFERRED;
    }

}
