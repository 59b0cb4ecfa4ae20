/*
 * Deferrable payload used as a secondary entry, compared only by descriptor text and type code, so
 * differing call tree or thread ids never split equal entries.
 */
package com.zendeno.agent.probe.payload;

public class SecondaryPayloadInfo extends DeferrablePayloadInfo {
    public void merge(BasePayloadInfo p) {
        super.merge(p);
    }

    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof SecondaryPayloadInfo))
            return false;
        BasePayloadInfo p = (BasePayloadInfo) o;
        if (!isDescriptionEqual(p))
            return false;
        return getType() == p.getType();
    }

    /**
     * Combines the descriptor's string form with getType, the two things equals checks.
     */
    public int hashCode() {
        return 29 * (descriptor == null || descriptor.toString() == null ? 0 : descriptor.toString().hashCode()) + getType();
    }
}
