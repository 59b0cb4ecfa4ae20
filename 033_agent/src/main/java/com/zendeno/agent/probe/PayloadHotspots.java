/*
 * Accumulates payload hotspots separately for each thread. Each thread gets its own instance,
 * created on first use. Payloads enter through addUnrecorded, which groups them by thread, or
 * through addPayload, which groups them by call tree. Either way they land in a map from
 * descriptor id to a PayloadEntry. getHotspotRootsBytes serializes the merged entries, and
 * getHotspotOrigins returns the individual recorded values for one id. The probe context is looked
 * up by name on the first add and kept until reset clears it. The public methods catch every
 * Throwable and print it, returning null where a value is expected.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ExportablePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.payload.MergingPayloadInfo;
import com.zendeno.agent.util.collections.primitive.IntHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collects payload hotspots per thread.
 */
final class PayloadHotspots {
    /**
     * initialValue makes a fresh instance the first time a thread calls get, so the map, the
     * buffers and the cached context are per thread.
     */
    private static ThreadLocal payloadHotspots;

    /**
     * One PayloadEntry per descriptor id; reset replaces the whole map rather than clearing
     * entries.
     */
    private IntHashMap idToPayloadEntries;
    /**
     * Reused for every collection; each collect call is followed by clear so results do not carry
     * over into the next call.
     */
    private PayloadCollector payloadMerger;
    /**
     * Reused buffer; getHotspotRootsBytes resets it before writing, so each returned array holds
     * only that call's output.
     */
    private ByteArrayOutputStream bos;
    private DataOutputStream dos;
    /**
     * Null until a lookup by name succeeds and again after reset; while null, the add methods do
     * nothing.
     */
    private ProbeContext probeContext;

    static {
        payloadHotspots = new ThreadLocal() {
            protected Object initialValue() {
                return new PayloadHotspots();
            }
        };
    }

    public static PayloadHotspots getPayloadHotspots() {
        return (PayloadHotspots) payloadHotspots.get();
    }

    {
        idToPayloadEntries = new IntHashMap();
        payloadMerger = new PayloadCollector();
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
    }

    public void addUnrecorded(JavaCollector javaCollector, String contextName, long[] unrecordedPayloads) {
        try {
            checkProbeContext(javaCollector, contextName);
            if (probeContext != null) {
                boolean secondaryPayloads = probeContext.getMetaData().isSecondaryPayloads();
                // The metadata's secondary flag steers both how the collector merges and whether a
                // new entry keeps a type-merging copy.
                for (Iterator iterator = payloadMerger.collectByThread(probeContext.getEventRecorder().getPayloads(), unrecordedPayloads,
                        secondaryPayloads).iterator(); iterator.hasNext();) {
                    ExportablePayloadInfo exportablePayloadInfo = (ExportablePayloadInfo) iterator.next();
                    PayloadEntry payloadEntry = (PayloadEntry) idToPayloadEntries.get(
                            exportablePayloadInfo.getZendeNoDescriptor().getId());
                    // The first payload of an id creates its entry; later payloads with the same
                    // id are appended and merged into it.
                    if (payloadEntry == null) {
                        payloadEntry = new PayloadEntry();
                        idToPayloadEntries
                                .put(exportablePayloadInfo.getZendeNoDescriptor().getId(), payloadEntry);
                    }
                    payloadEntry.add(exportablePayloadInfo, secondaryPayloads);
                }

                // Cleared only after the loop, because the iterator reads the collector's result.
                payloadMerger.clear();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Drops every collected entry, and with the differential flag also resets AnnotationHandler
     * state; clearing probeContext makes the next add look the name up again.
     */
    public void reset(JavaCollector javaCollector, boolean differentialDataTransfer) {
        try {
            idToPayloadEntries = new IntHashMap();
            if (differentialDataTransfer)
                AnnotationHandler.resetDifferentialDataTransfer(javaCollector);
            probeContext = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Records the payloads twice, first as given and then with each value negated and the call
     * tree id neutralized to -1. The negation happens in place, so the caller's array keeps the
     * negated values after return: {3, -5} becomes {-3, 5}.
     */
    public void addPayload(JavaCollector javaCollector, String string, long timeSinceCallMicro,
                           long[] unrecordedArray) {
        try {
            checkProbeContext(javaCollector, string);
            if (probeContext != null) {
                addPayload(timeSinceCallMicro, unrecordedArray, false);
                for (int n = 0; n < unrecordedArray.length; n++) {
                    unrecordedArray[n] = -unrecordedArray[n];
                }
                addPayload(timeSinceCallMicro, unrecordedArray, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Groups by call tree, stamps every result with timeSinceCallMicro as its duration and, when
     * neutralizing, detaches it from its call tree with id -1.
     */
    private void addPayload(long timeSinceCallMicro, long[] unrecordedArray, boolean neutralize) {
        boolean secondaryPayloads = probeContext.getMetaData().isSecondaryPayloads();
        for (Iterator iterator = payloadMerger.collectByCallTree(probeContext.getEventRecorder().getPayloads(), unrecordedArray,
                secondaryPayloads).iterator(); iterator.hasNext();) {
            ExportablePayloadInfo exportablePayloadInfo = (ExportablePayloadInfo) iterator.next();
            exportablePayloadInfo.setDuration(timeSinceCallMicro);
            if (neutralize)
                exportablePayloadInfo.setCallTreeId(-1);
            PayloadEntry payloadEntry = (PayloadEntry) idToPayloadEntries.get(
                    exportablePayloadInfo.getZendeNoDescriptor().getId());
            if (payloadEntry == null) {
                payloadEntry = new PayloadEntry();
                idToPayloadEntries
                        .put(exportablePayloadInfo.getZendeNoDescriptor().getId(), payloadEntry);
            }
            payloadEntry.add(exportablePayloadInfo, secondaryPayloads);
        }

        payloadMerger.clear();
    }

    /**
     * Looks up only while nothing is cached, so after one success a call with a different name
     * still uses the first context until reset.
     */
    private void checkProbeContext(JavaCollector javaCollector, String string) {
        if (probeContext == null)
            probeContext = (ProbeContext) javaCollector.nameToProbeContext.get(string);
    }

    /**
     * The payloads recorded for one call tree node, in the order they were recorded.
     */
    public synchronized BasePayloadInfo[] getCallTreePayloads(long callTreeId) {
        // Reads the collector's callTreePayloadMap through ProbeHandler, not this thread's entry
        // map.
        Collection payloads = payloadMerger.collectPayloads(ProbeHandler.getJavaCollector().callTreePayloadMap, new long[]{callTreeId});
        return (BasePayloadInfo[]) payloads.toArray(new BasePayloadInfo[payloads.size()]);
    }

    /**
     * Writes a true flag and the merged payload for each entry, then false, then a true flag and
     * the descriptor for each descriptor gathered in the set, then false. For two entries and one
     * descriptor the stream reads true, entry, true, entry, false, true, descriptor, false.
     */
    public byte[] getHotspotRootsBytes(int aggregationIndex) {
        try {
            bos.reset();
            // Passed to every entry's writeTo; whatever descriptors it gathers are written once,
            // after the entry list.
            Set hashSet = new HashSet();
            for (Iterator iterator = idToPayloadEntries.values().iterator(); iterator.hasNext();) {
                PayloadEntry payloadEntry = (PayloadEntry) iterator.next();
                payloadEntry.writeHotspot(dos, aggregationIndex, hashSet);
            }

            dos.writeBoolean(false);
            for (Iterator iterator = hashSet.iterator(); iterator.hasNext();) {
                dos.writeBoolean(true);
                Descriptor descriptor = (Descriptor) iterator.next();
                descriptor.write(dos);
                // CustomEvent.write checks this flag before adding a descriptor to its tracking
                // set.
                descriptor.setTransferred(true);
            }

            dos.writeBoolean(false);
            return bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Returns three parallel rows over the entry's events in recording order: durations,
     * getTime(time) values and primary counts. A count is negated when the event is deferred, so a
     * deferred count of 4 is stored as -4. Returns null for an unknown id or on failure.
     */
    public long[][] getHotspotOrigins(int payloadId, int time) {
        long[][] data;
        try {
            PayloadEntry payloadEntry = (PayloadEntry) idToPayloadEntries.get(payloadId);
            if (payloadEntry != null) {
                List list = payloadEntry.events;
                data = new long[3][list.size()];
                for (int n = 0; n < list.size(); n++) {
                    ExportablePayloadInfo exportablePayloadInfo = (ExportablePayloadInfo) list.get(n);
                    data[0][n] = exportablePayloadInfo.getDuration();
                    data[1][n] = exportablePayloadInfo.getTime(time);
                    data[2][n] = exportablePayloadInfo.isDeferred() ? (long) -exportablePayloadInfo.getPrimaryCount() : (long) exportablePayloadInfo.getPrimaryCount();
                }
            } else
                data = null;
        } catch (Throwable t) {
            t.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * events keeps every payload added for one descriptor id; mergedEvent starts as a copy of the
     * first one and absorbs each later one.
     */
    private static class PayloadEntry {
        ArrayList events;
        ExportablePayloadInfo mergedEvent;

        {
            events = new ArrayList();
        }

        public void add(ExportablePayloadInfo mergeablePayloadInfo, boolean recordTypes) {
            events.add(mergeablePayloadInfo);
            // recordTypes picks a MergingPayloadInfo copy for the first payload and a plain
            // ExportablePayloadInfo copy otherwise.
            if (mergedEvent == null)
                mergedEvent = recordTypes ? (ExportablePayloadInfo) new MergingPayloadInfo(
                        mergeablePayloadInfo) :
                        (ExportablePayloadInfo) new ExportablePayloadInfo(mergeablePayloadInfo);
            else
                mergedEvent.merge(mergeablePayloadInfo);
        }

        /**
         * Equality and hash use only the merged event's descriptor id, so both need mergedEvent,
         * which is null until the first add.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof PayloadEntry) {
                PayloadEntry payloadEntry = (PayloadEntry) obj;
                return mergedEvent
                        .getZendeNoDescriptor().getId() == payloadEntry.mergedEvent
                        .getZendeNoDescriptor().getId();
            }
            return false;
        }

        public int hashCode() {
            return mergedEvent.getZendeNoDescriptor().getId();
        }

        public void writeHotspot(DataOutputStream dataOutputStream, int timeIndex, Set set) throws IOException {
            // The leading true tells the reader that one more entry follows; the list ends with
            // the false written by getHotspotRootsBytes.
            dataOutputStream.writeBoolean(true);
            mergedEvent.writeTo(dataOutputStream, timeIndex, set);
        }
    }
}
