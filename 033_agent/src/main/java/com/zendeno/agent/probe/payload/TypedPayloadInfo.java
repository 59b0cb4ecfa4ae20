/*
 * Payload that takes descriptor, times, type and count from another payload and is keyed only by
 * descriptor text and type.
 */
package com.zendeno.agent.probe.payload;

public class TypedPayloadInfo extends BasePayloadInfo {
    protected int type;

    /**
     * merge adds the source count to the initial 1, and that sum is then replaced by the source's
     * primary count; call tree and thread ids stay 0.
     */
    public TypedPayloadInfo(BasePayloadInfo p) {
        super(p.getDescriptor());
        merge(p);
        type = p.getType();
        count = p.getPrimaryCount();
    }

    public int getType() {
        return type;
    }

    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof TypedPayloadInfo))
            return false;
        BasePayloadInfo p = (BasePayloadInfo) o;
        if (!isDescriptionEqual(p))
            return false;
        return getType() == p.getType();
    }

    public int hashCode() {
        return 29 * (descriptor == null || descriptor.toString() == null ? 0 : descriptor.toString().hashCode()) + getType();
    }
}
