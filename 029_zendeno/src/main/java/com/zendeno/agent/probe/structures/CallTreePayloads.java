package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * The payloads recorded for one call tree. The first capacity entries are the ones merged with
 * equal payloads as they come; entries inserted after that are kept beyond the capacity as they
 * are.
 */
public class CallTreePayloads {

    public BasePayloadInfo[] payloads;
    public final int capacity;
    private int size;

    public CallTreePayloads(BasePayloadInfo first, int capacity) {
        this.capacity = capacity;
        // The array grows on demand, so an unlimited capacity (Integer.MAX_VALUE) starts small.
        payloads = new BasePayloadInfo[Math.max(Math.min(capacity, 16), 1)];
        add(first);
    }

    /**
     * Adds a payload; a full list grows, so no payload is lost.
     */
    public synchronized void add(BasePayloadInfo info) {
        if (size == payloads.length) {
            BasePayloadInfo[] grown = new BasePayloadInfo[payloads.length * 2];
            System.arraycopy(payloads, 0, grown, 0, size);
            payloads = grown;
        }
        payloads[size++] = info;
    }
}
