/*
 * Collects payload hotspots for one probe, with each thread getting its own instance from a
 * ThreadLocal. The probe context is looked up by name on the first add and kept until reset. Each
 * add merges raw payload data against the probe's payload store, files the results in a
 * PayloadEntries per descriptor id, and then resets the merger. getHotspotRootsBytes serializes
 * all entries plus descriptors not yet transmitted, and getHotspotOrigins returns the origin, time
 * and count of each payload for one id. Each public instance method catches and prints any
 * Throwable instead of throwing.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.CallTreePayload;
import com.zendeno.agent.util.data.collections.InterceptionDefinitionHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class PayloadHotspots {
    private static ThreadLocal payloadHotspots = new PayloadHotspotsThreadLocal();

    static PayloadHotspots getPayloadHotspots() {
        return (PayloadHotspots)payloadHotspots.get();
    }

    private InterceptionDefinitionHashMap idToPayloadEntries = new InterceptionDefinitionHashMap();
    private PayloadMerger payloadMerger = new PayloadMerger();
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(bos);
    /**
     * Fixed to the first probe name that resolves. Later names are ignored until reset clears it.
     */
    private InterceptorContextImpl probeContext;

    public void addUnrecorded(JavaCollector javaCollector, String probeName, long[] payloadBytes) {
        try {
            checkProbeContext(javaCollector, probeName);
            // If no context exists under that name, the data is dropped.
            if (probeContext != null) {
                // The probe's secondary-payloads setting is passed both to merging and to the
                // entries.
                boolean factorOut = probeContext.getMetaData().isSecondaryPayloads();
                for (Iterator it = payloadMerger.mergeUnrecordedPayloads(probeContext.getRecorder().getPayloadStore(), payloadBytes, factorOut).iterator(); it.hasNext();) {
                    CallTreePayload callTreePayload = (CallTreePayload)it.next();
                    ZendeNoDescriptor descriptor = callTreePayload.getZendeNoDescriptor();
                    PayloadEntries payloadEntries = (PayloadEntries)idToPayloadEntries.get(descriptor.getId());
                    if (payloadEntries == null) {
                        payloadEntries = new PayloadEntries();
                        idToPayloadEntries.put(descriptor.getId(), payloadEntries);
                    }
                    payloadEntries.add(callTreePayload, factorOut);
                }
                payloadMerger.reset();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void reset() {
        try {
            // Drops all entries and the cached context, so the next add looks up the probe name
            // again.
            idToPayloadEntries = new InterceptionDefinitionHashMap();
            probeContext = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void addPayload(JavaCollector javaCollector, String probeName, long time, long[] payloadBytes) {
        try {
            checkProbeContext(javaCollector, probeName);
            if (probeContext != null) {
                // Recorded twice: first as given, then with every value negated and call tree id
                // -1. For example, {5, 7} is added, then {-5, -7}.
                addPayload(time, payloadBytes, false);

                // now record negative payload
                for (int i = 0; i < payloadBytes.length; i++) {
                    // Negates the caller's array in place, so the caller sees negated values
                    // afterwards.
                    payloadBytes[i] = -payloadBytes[i];
                }
                addPayload(time, payloadBytes, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addPayload(long time, long[] payloadBytes, boolean cancel) {
        boolean factorOut = probeContext.getMetaData().isSecondaryPayloads();
        for (Iterator it = payloadMerger.mergePayloads(probeContext.getRecorder().getPayloadStore(), payloadBytes, factorOut).iterator(); it.hasNext();) {
            CallTreePayload callTreePayload = (CallTreePayload)it.next();
            // Every payload from one merge gets the same time.
            callTreePayload.setTime(time);
            if (cancel) {
                callTreePayload.setCallTreeId(-1);
            }
            ZendeNoDescriptor descriptor = callTreePayload.getZendeNoDescriptor();
            PayloadEntries payloadEntries = (PayloadEntries)idToPayloadEntries.get(descriptor.getId());
            if (payloadEntries == null) {
                payloadEntries = new PayloadEntries();
                idToPayloadEntries.put(descriptor.getId(), payloadEntries);
            }
            payloadEntries.add(callTreePayload, factorOut);
        }
        payloadMerger.reset();
    }

    private void checkProbeContext(JavaCollector javaCollector, String probeName) {
        if (probeContext == null) {
            probeContext = javaCollector.getProbeContext(probeName);
        }
    }

    /**
     * Layout: each PayloadEntries writes itself and adds its descriptors to the set, and false
     * ends the entries. Then each untransmitted descriptor follows a true marker, and a final
     * false ends the list. Returns null on failure.
     */
    public byte[] getHotspotRootsBytes(int timeIndex) {
        try {
            // bos is reused across calls, and resetting keeps earlier output out of this result.
            bos.reset();
            Set zendenoDescriptors = new HashSet();
            for (Iterator it = idToPayloadEntries.values().iterator(); it.hasNext();) {
                PayloadEntries payloadEntries = (PayloadEntries)it.next();
                payloadEntries.write(dos, timeIndex, zendenoDescriptors);
            }
            dos.writeBoolean(false);
            for (Iterator it = zendenoDescriptors.iterator(); it.hasNext();) {
                ZendeNoDescriptor descriptor = (ZendeNoDescriptor)it.next();
                if (descriptor.isTransmitted() == false) {
                    dos.writeBoolean(true);
                    descriptor.write(dos);
                    // Flagged once sent, so later calls skip it.
                    descriptor.setTransmitted(true);
                }
            }
            dos.writeBoolean(false);
            return bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public long[][] getHotspotOrigins(int treeId, int timeIndex) {
        try {
            PayloadEntries payloadEntries = (PayloadEntries)idToPayloadEntries.get(treeId);
            if (payloadEntries != null) {
                List callTreePayloads = payloadEntries.payloads;
                // Three rows indexed by payload: origin ids, times for timeIndex, and counts,
                // negated for canceled payloads. For example, a canceled payload with count 4
                // gives -4.
                long[][] result = new long[3][callTreePayloads.size()];
                for (int i = 0; i < callTreePayloads.size(); i++) {
                    CallTreePayload callTreePayload = (CallTreePayload)callTreePayloads.get(i);
                    result[0][i] = callTreePayload.getOriginId();
                    result[1][i] = callTreePayload.getTime(timeIndex);
                    result[2][i] = (callTreePayload.isCanceled() ? -callTreePayload.getCount() : callTreePayload.getCount());
                }
                return result;
            }
            // An unknown tree id returns null, as does any failure.
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
