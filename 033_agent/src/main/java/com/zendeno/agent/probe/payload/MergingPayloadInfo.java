/*
 * Exportable payload that folds merged payloads into its own totals and keeps one summed copy per
 * distinct secondary payload.
 */
package com.zendeno.agent.probe.payload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MergingPayloadInfo extends ExportablePayloadInfo {
    /**
     * Maps each secondary to itself so the stored instance can be fetched by an equal key and
     * merged into.
     */
    private Map secondaries;

    public MergingPayloadInfo(BasePayloadInfo p) {
        super(p);
    }

    public Collection getSecondaryPayloads() {
        return secondaries == null ? null : secondaries.keySet();
    }

    /**
     * The first occurrence is cloned, so later merges change the copy rather than the caller's
     * payload; equal ones arriving later are merged into that copy.
     */
    private void addSecondaryCopy(BasePayloadInfo ap) {
        if (secondaries == null)
            secondaries = new HashMap(5);
        BasePayloadInfo wrapperCopy = (BasePayloadInfo) secondaries.get(ap);
        if (wrapperCopy == null) {
            BasePayloadInfo clonedPayload = (BasePayloadInfo) ap.clone();
            secondaries.put(clonedPayload, clonedPayload);
        } else
            wrapperCopy.merge(ap);
    }

    public void merge(BasePayloadInfo payloadinfo) {
        super.merge(payloadinfo);
        mergeSecondaries(payloadinfo);
    }

    private void mergeSecondaries(BasePayloadInfo payloadinfo) {
        if (payloadinfo.getSecondaryPayloads() != null) {
            for (Object o : payloadinfo.getSecondaryPayloads()) {
                BasePayloadInfo p = (BasePayloadInfo) o;
                addSecondaryCopy(p);
            }
        }
    }
}
