/*
 * Builds payload hotspot views for one probe context. Payloads recorded by the context are grouped
 * by call tree ID, merged for requested call trees or threads, and accumulated per payload
 * descriptor into HotspotEntry objects, whose merged totals become the serialized hotspot roots.
 * getPayloadHotspots creates one instance per calling thread through a ThreadLocal. A run starts
 * with initPayloadTree, which resets state and binds the context and view filter, then feeds
 * addPayload, addUnrecorded or the tree-value methods, and ends with getHotspotRootsBytes and
 * getHotspotOrigins. All public methods but getCallTreePayloads catch every Throwable, print it
 * and return a neutral value.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.filter.ViewFilterBuilder;
import com.zendeno.agent.probe.filter.ViewFilterTypes;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfoCopy;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.util.NativeMemory;
import com.zendeno.agent.util.collections.primitive.DefaultIndexedStore;
import com.zendeno.agent.util.collections.primitive.DefaultLongKeyedMap;
import com.zendeno.agent.util.collections.primitive.IndexedStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class PayloadHotspots {

    /**
     * initialValue delegates to create, so each thread's first get builds a new empty instance.
     */
    private static ThreadLocal<PayloadHotspots> payloadHotspots = new ThreadLocal<PayloadHotspots>() {
        protected PayloadHotspots create() {
            return new PayloadHotspots();
        }

        @Override
        protected PayloadHotspots initialValue() {
            return create();
        }
    };

    static PayloadHotspots getPayloadHotspots() {
        return payloadHotspots.get();
    }

    /**
     * Hotspot entries keyed by payload descriptor ID, filled by addPayload and addUnrecorded.
     */
    private DefaultIndexedStore<HotspotEntry> idToPayloadEntries = new DefaultIndexedStore<HotspotEntry>();
    /**
     * Recorder payloads grouped by call tree ID through payloadVisitor, loaded when
     * checkProbeContext first binds a context and cleared by addUnrecordedPayloadTree and
     * getHotspotRootsBytes.
     */
    private DefaultIndexedStore<List<BasePayloadInfo>> originalCallTreeToPayloadEntries = new DefaultIndexedStore<List<BasePayloadInfo>>();
    /**
     * Merged payload arrays keyed by payload-tree node reference, saved by countPayloadTree and
     * read back by getCallTreePayloads.
     */
    private DefaultLongKeyedMap<BasePayloadInfo[]> requestedCallTreeToPayloadEntries = new DefaultLongKeyedMap<BasePayloadInfo[]>();

    /**
     * Reused across calls; every use ends with clear() so collected state does not carry into the
     * next merge.
     */
    private PayloadCollector payloadMerger = new PayloadCollector();
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(bos);

    private ProbeContext2 probeContext;
    private ViewFilterBuilder viewFilter;

    /**
     * Appends each payload to the list for its call tree ID, creating the list on first use, so
     * list order follows the recorder's iteration order.
     */
    private final PayloadRecorder.PayloadListener payloadVisitor = new PayloadRecorder.PayloadListener() {
        public void onPayload(BasePayloadInfo basePayload) {
            int callTreeId = basePayload.getCallTreeId();
            List<BasePayloadInfo> payloadList = originalCallTreeToPayloadEntries.get(callTreeId);
            if (payloadList == null) {
                payloadList = new ArrayList<BasePayloadInfo>();
                originalCallTreeToPayloadEntries.put(callTreeId, payloadList);
            }
            payloadList.add(basePayload);
        }
    };

    /**
     * Merges the payloads of the given threads with no view filter, unlike
     * addUnrecordedPayloadTree, and adds each merged payload to its descriptor's hotspot entry.
     */
    public void addUnrecorded(JavaCollector jc, String contextName, long[] threadIds) {
        try {
            checkProbeContext(jc, contextName);
            if (probeContext != null) {
                boolean isSecondaryPayloads = probeContext.getPayloadSettings().isSecondaryPayloads();
                Collection<BasePayloadInfo> mergedSamplesForHotspots = payloadMerger.collectByThreads(originalCallTreeToPayloadEntries, threadIds, isSecondaryPayloads, null);

                for (Iterator it = mergedSamplesForHotspots.iterator(); it.hasNext(); ) {
                    addPayloadToMap((PayloadInfo) it.next(), isSecondaryPayloads);
                }
                payloadMerger.clear();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The first payload for a descriptor ID creates its entry; later ones are merged into that
     * entry.
     */
    private void addPayloadToMap(PayloadInfo payload, boolean forMerged) {
        int descriptorId = payload.getZendeNoDescriptor().getId();
        HotspotEntry probeEntry = idToPayloadEntries.get(descriptorId);
        if (probeEntry == null) {
            probeEntry = new HotspotEntry();
            idToPayloadEntries.put(descriptorId, probeEntry);
        }
        probeEntry.add(payload, forMerged);
    }

    /**
     * Replaces the maps with new empty ones and unbinds the context, so the next checkProbeContext
     * reloads payloads from the recorder.
     */
    public void reset() {
        try {
            idToPayloadEntries = new DefaultIndexedStore<HotspotEntry>();
            originalCallTreeToPayloadEntries = new DefaultIndexedStore<List<BasePayloadInfo>>();
            requestedCallTreeToPayloadEntries = new DefaultLongKeyedMap<BasePayloadInfo[]>();
            probeContext = null;
            viewFilter = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Starts a new hotspot computation by clearing the collector's descriptors, resetting all
     * state, binding the named context and building the view filter when a filter string is given.
     * The result is a bit set: 2 when the recorder overflowed, 1 when payloads are untimed, so an
     * overflowed untimed recording gives 3; without payload settings, or on any failure, it
     * returns 0.
     */
    public int initPayloadTree(JavaCollector jc, String contextName, String jslString, boolean hasAliasing, int argumentIndexOrBci, boolean aliasFilterRecomputed) {
        try {
            jc.lastUsedDescriptors.clear();
            reset();
            checkProbeContext(jc, contextName);
            viewFilter = jslString == null ? null : new ViewFilterBuilder(jslString, hasAliasing, ViewFilterTypes.fromId(argumentIndexOrBci), aliasFilterRecomputed).build();
            if (probeContext.getPayloadSettings() == null) {
                return 0;
            } else {
                return (probeContext.getRecorder().hasOverflow() ? 2 : 0)
                        | (probeContext.getPayloadSettings().isUntimed() ? 1 : 0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    public void addPayload(JavaCollector jc, String contextName, long time, int[] callTreeIds) {
        try {
            checkProbeContext(jc, contextName);
            if (probeContext != null) {
                // The callTreeIds array is negated in place, so {5, 7} becomes {-5, -7} and the
                // caller's array holds the negated values afterwards; payloads from this second
                // pass get call tree ID -1.
                addPayload(time, callTreeIds, false);
                // second pass with negated IDs
                for (int i = 0; i < callTreeIds.length; i++) {
                    callTreeIds[i] = -callTreeIds[i];
                }
                addPayload(time, callTreeIds, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Merges the payloads of the given call tree IDs through the view filter, stores them under
     * argumentIndexOrBci and writes their time and count totals to outputBuffer; uses the context
     * bound by an earlier call such as initPayloadTree.
     */
    public void getPayloadValueForTree(long argumentIndexOrBci, int[] callTreeIds, int timeIndex, long outputBuffer) {
        try {
            boolean isSecondaryPayloads = probeContext.getPayloadSettings().isSecondaryPayloads();
            Collection<BasePayloadInfo> mergedSamplesForHotspots = payloadMerger.collectByIds(originalCallTreeToPayloadEntries, callTreeIds, isSecondaryPayloads, true, viewFilter);
            countPayloadTree(argumentIndexOrBci, timeIndex, outputBuffer, mergedSamplesForHotspots);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Like getPayloadValueForTree but selects by thread IDs; it then drops the grouped payloads
     * and the view filter, and since the context stays bound they are not reloaded until reset or
     * initPayloadTree unbinds it.
     */
    public void addUnrecordedPayloadTree(long normalizedNodeRef, long[] tids, int timeIndex, long outputBuffer) {
        try {
            boolean isSecondaryPayloads = probeContext.getPayloadSettings().isSecondaryPayloads();
            Collection<BasePayloadInfo> mergedSamplesForHotspots = payloadMerger.collectByThreads(originalCallTreeToPayloadEntries, tids, isSecondaryPayloads, viewFilter);
            countPayloadTree(normalizedNodeRef, timeIndex, outputBuffer, mergedSamplesForHotspots);
            originalCallTreeToPayloadEntries.clear();
            viewFilter = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public BasePayloadInfo[] getCallTreePayloads(long paylooadTreeNodeRef) {
        return requestedCallTreeToPayloadEntries.get(paylooadTreeNodeRef);
    }

    /**
     * The merged array is stored under normalizedNodeRef, replacing any earlier array for that
     * reference, before its totals are summed. For example times 10 and 30 with counts 1 and 2
     * write 40 at outputBuffer and 3 at outputBuffer + 8; the sums are int variables, so totals
     * above Integer.MAX_VALUE wrap.
     */
    private void countPayloadTree(long normalizedNodeRef, int timeIndex, long outputBuffer, Collection<BasePayloadInfo> mergedSamplesForHotspots) {
        int totalTime = 0;
        int totalCount = 0;
        BasePayloadInfo[] payloadInfos = mergedSamplesForHotspots.toArray(new BasePayloadInfo[mergedSamplesForHotspots.size()]);
        requestedCallTreeToPayloadEntries.put(normalizedNodeRef, payloadInfos);
        for (int i = 0; i < payloadInfos.length; i++) {
            BasePayloadInfo payloadInfo = payloadInfos[i];
            totalTime += payloadInfo.getTime(timeIndex);
            totalCount += payloadInfo.getCount();
        }
        payloadMerger.clear();
        NativeMemory.write(outputBuffer, totalTime);
        NativeMemory.write(outputBuffer + 8, totalCount);
    }

    /**
     * Each merged payload gets time as its origin, and asynchronous ones also get call tree ID -1,
     * before being added to the hotspot entries.
     */
    private void addPayload(long time, int[] callTreeIds, boolean asynchronous) {
        boolean isSecondaryPayloads = probeContext.getPayloadSettings().isSecondaryPayloads();
        Collection<BasePayloadInfo> mergedSamples = payloadMerger.collectByIds(originalCallTreeToPayloadEntries, callTreeIds, isSecondaryPayloads, false, viewFilter);
        for (Iterator it = mergedSamples.iterator(); it.hasNext(); ) {
            PayloadInfo payload = (PayloadInfo) it.next();
            payload.setOrigin(time);
            if (asynchronous) {
                payload.setCallTreeId(-1);
            }
            addPayloadToMap(payload, isSecondaryPayloads);
        }
        payloadMerger.clear();
    }

    /**
     * Binds only once: while probeContext is set the name is ignored. Binding walks every recorder
     * payload through payloadVisitor, and an unknown name makes getRecorder throw
     * NullPointerException, which the public callers catch and print.
     */
    private void checkProbeContext(JavaCollector jc, String contextName) {
        if (probeContext == null) {
            probeContext = jc.getProbeContext(contextName);
            probeContext.getRecorder().forEachPayload(payloadVisitor);
        }
    }

    /**
     * Writes each entry that passes its time check as a true flag plus its merged hotspot, then a
     * false terminator and the descriptors those hotspots referenced. It first clears the grouped
     * payloads, so later merges find nothing until the context is rebound.
     */
    public byte[] getHotspotRootsBytes(JavaCollector jc, int timeIndex) {
        try {
            jc.lastUsedDescriptors.clear();
            originalCallTreeToPayloadEntries.clear();
            bos.reset();
            boolean untimed = false;
            if (probeContext.getPayloadSettings() != null) {
                untimed = probeContext.getPayloadSettings().isUntimed();
            }
            for (HotspotEntry entry : idToPayloadEntries.values()) {
                entry.writeTo(dos, timeIndex, untimed, jc.lastUsedDescriptors);
            }
            dos.writeBoolean(false);
            ProbeHandler.writeDescriptors(dos, jc.lastUsedDescriptors.values(), true);
            return bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Returns three parallel rows over the entry's payloads: origin, time at timeIndex, and count,
     * the count negated for deferred payloads, so a deferred payload with count 3 gives -3.
     * Returns null for an unknown probe ID or on failure.
     */
    public long[][] getHotspotOrigins(int probeId, int timeIndex) {
        try {
            HotspotEntry probeEntry = idToPayloadEntries.get(probeId);
            if (probeEntry != null) {
                List<PayloadInfo> payloads = probeEntry.payloads;
                long[][] result = new long[3][payloads.size()];
                for (int i = 0; i < payloads.size(); i++) {
                    PayloadInfo payload = payloads.get(i);
                    result[0][i] = payload.getOrigin();
                    result[1][i] = payload.getTime(timeIndex);
                    result[2][i] = payload.isDeferred() ? -payload.getCount() : payload.getCount();
                }
                return result;
            }
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps every payload added for one descriptor plus a merged total; the first payload is
     * copied into merged, as a PayloadInfoCopy when forMerged is set and a PayloadInfo otherwise,
     * and later ones are merged into that copy.
     */
    private static class HotspotEntry {

        ArrayList<PayloadInfo> payloads = new ArrayList<PayloadInfo>();
        PayloadInfo merged;

        public void add(PayloadInfo payload, boolean forMerged) {
            payloads.add(payload);
            if (merged == null) {
                merged = forMerged ? new PayloadInfoCopy(payload) : new PayloadInfo(payload);
            } else {
                merged.merge(payload);
            }
        }

        /**
         * Equality and hash use only the merged payload's descriptor ID, the same key
         * idToPayloadEntries uses; entries come only from addPayloadToMap, which calls add at
         * once, so merged is set by then.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof HotspotEntry) {
                HotspotEntry other = (HotspotEntry) obj;
                if (merged.getZendeNoDescriptor().getId() == other.merged.getZendeNoDescriptor().getId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return merged.getZendeNoDescriptor().getId();
        }

        /**
         * An entry with no time at timeIndex is skipped unless the recording is untimed or
         * timeIndex is 4; for example merged time 0 at timeIndex 1 writes nothing, and the reader
         * relies on the false flag written after all entries to stop.
         */
        public void writeTo(DataOutputStream dos, int timeIndex, boolean untimed, IndexedStore<ProfileNode> descriptors) throws IOException {
            if (untimed || (timeIndex == 4) || merged.getTime(timeIndex) > 0) {
                dos.writeBoolean(true);
                merged.writeHotspot(dos, timeIndex, descriptors);
            }
        }
    }

}
