/*
 * A payload record built on DeferrablePayloadInfo that exposes the Payload interface and offers a
 * helper to bucket payloads by type.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.api.platform.structures.Payload;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ProbePayload extends DeferrablePayloadInfo implements Payload {
    /**
     * Groups payloads by type in a HashMap. Each bucket is a LinkedList that keeps the input
     * order, while key order is unspecified. An empty input yields an empty map.
     */
    public static Map<Integer, List<ProbePayload>> groupByType(List<ProbePayload> payloads) {
        Map<Integer, List<ProbePayload>> result = new HashMap<Integer, List<ProbePayload>>();
        for (ProbePayload payload : payloads) {
            Integer n = _Integer.valueOf(payload.getType());
            List<ProbePayload> list = result.get(n);
            if (list == null) {
                list = new LinkedList<ProbePayload>();
                result.put(n, list);
            }
            list.add(payload);
        }
        return result;
    }

    public ProbePayload() {
        super();
    }

    public ProbePayload(int type, Descriptor desc, long timeInNanos, int data1, int data2) {
        super(type, desc, timeInNanos, data1, data2);
    }

    /**
     * The count reported through Payload is the primary count held by the base class.
     */
    public int getCount() {
        return getPrimaryCount();
    }
}
