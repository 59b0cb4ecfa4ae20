/*
 * Merges recorded probe payloads into hotspots, with the instance obtained through a ThreadLocal.
 * The payloadVisitor, attached to the probe's event recorder by checkProbeContext, files each
 * visited payload under its call tree id. PayloadMerger then combines these entries for a set of
 * tree handles or time intervals, and the results are grouped by probe descriptor id into
 * PayloadGroup objects. initPayloadTree starts a session by clearing everything and binding the
 * probe context and view filter, which later calls read. Results leave through
 * getHotspotRootsBytes, getHotspotOrigins, getCallTreePayloads, or two longs written to native
 * memory; most public methods catch any Throwable, print it and return 0, null or nothing.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ThreadLocalSupport;
import com.zendeno.agent.probe.filter.MatchType;
import com.zendeno.agent.probe.filter.ViewFilter;
import com.zendeno.agent.probe.interceptor.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PartiallyTimedPayload;
import com.zendeno.agent.probe.payload.ProbePayload;
import com.zendeno.agent.probe.payload.SecondaryPayload;
import com.zendeno.agent.util.UnsafeAccess;
import com.zendeno.agent.util.support.collections.IntHashMap;
import com.zendeno.agent.util.support.collections.LongHashMap;
import com.zendeno.agent.util.support.collections.ProbeCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class PayloadHotspots {
    /**
     * Zero-length array that only supplies the element type to toArray.
     */
    private static final BasePayloadInfo[] EMPTY_PAYLOADS = new BasePayloadInfo[0];
    private static ThreadLocal<PayloadHotspots> payloadHotspots = ThreadLocalSupport.getInstance().create(PayloadHotspots::new);

    static PayloadHotspots getPayloadHotspots() {
        return payloadHotspots.get();
    }

    /**
     * Probe descriptor id mapped to the group of payloads collected for that descriptor.
     */
    private IntHashMap<PayloadGroup> idToPayloadEntries = new IntHashMap<PayloadGroup>();
    /**
     * Call tree id mapped to the payload infos the visitor has collected; getHotspotRootsBytes and
     * addUnrecordedPayloadTree clear it.
     */
    private IntHashMap<List<BasePayloadInfo>> originalCallTreeToPayloadEntries = new IntHashMap<List<BasePayloadInfo>>();
    /**
     * Tree id mapped to the merged payloads that the last countPayloadTree stored for that tree.
     */
    private LongHashMap<BasePayloadInfo[]> requestedCallTreeToPayloadEntries = new LongHashMap<BasePayloadInfo[]>();

    private PayloadMerger payloadMerger = new PayloadMerger();
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(bos);
    private ProbeInterceptorContext probeContext;
    private ViewFilter viewFilter;

    private final com.zendeno.agent.probe.interceptor.EventRecorder.PayloadVisitor payloadVisitor = info -> {
        // The list is created for the first payload seen under a call tree id and appended to
        // after that; duplicates are kept.
        int callTreeId = info.getCallTreeId();
        List payloadInfos = originalCallTreeToPayloadEntries.get(callTreeId);
        if (payloadInfos == null) {
            payloadInfos = new ArrayList<BasePayloadInfo>();
            originalCallTreeToPayloadEntries.put(callTreeId, payloadInfos);
        }
        payloadInfos.add(info);
    };

    public void addUnrecorded(JavaCollector probeCollector, String probeName, long[] startOffsetsOfVisibleIntervals) {
        try {
            checkProbeContext(probeCollector, probeName);
            if (probeContext != null) {
                boolean recordOneInvocation = probeContext.getMetaData().isSecondaryPayloads();
                boolean mustTime = probeContext.getMetaData().isPartiallyTimed();
                // Merges over the given intervals with no view filter and, unlike addPayload, sets
                // no tree id on the results.
                Collection<BasePayloadInfo> versions = payloadMerger.mergeIntervals(originalCallTreeToPayloadEntries, startOffsetsOfVisibleIntervals, recordOneInvocation, mustTime, null);
                for (BasePayloadInfo version : versions) {
                    addPayloadToMap((ProbePayload) version, recordOneInvocation, mustTime);
                }
                payloadMerger.reset();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addPayloadToMap(ProbePayload payload, boolean recordOneInvocation, boolean mustTime) {
        int id = payload.getZendeNoDescriptor().getId();
        PayloadGroup payloadGroup = idToPayloadEntries.get(id);
        if (payloadGroup == null) {
            payloadGroup = new PayloadGroup();
            idToPayloadEntries.put(id, payloadGroup);
        }
        payloadGroup.add(payload, recordOneInvocation, mustTime);
    }

    /**
     * Swaps in empty maps and unbinds the context and filter, so the next checkProbeContext looks
     * the probe up again.
     */
    public void reset() {
        try {
            idToPayloadEntries = new IntHashMap<PayloadGroup>();
            originalCallTreeToPayloadEntries = new IntHashMap<List<BasePayloadInfo>>();
            requestedCallTreeToPayloadEntries = new LongHashMap<BasePayloadInfo[]>();
            probeContext = null;
            viewFilter = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns a bit mask: 2 when the event recorder has events, plus 1 when the metadata is
     * untimed, so both give 3. It returns 0 for null metadata or on any failure, including a probe
     * name with no context.
     */
    public int initPayloadTree(JavaCollector probeCollector, String probeName, String viewFilter, boolean viewFilterIsNegative, int viewFilterMatchType, boolean viewFilterDistributesOverMethod) {
        try {
            probeCollector.lastUsedDescriptors.clear();
            reset();
            checkProbeContext(probeCollector, probeName);
            // A null filter string leaves the view filter off; otherwise the match type comes from
            // its index and the filter is compiled.
            this.viewFilter = viewFilter == null ? null : new ViewFilter(viewFilter, viewFilterIsNegative, MatchType.fromIndex(viewFilterMatchType), viewFilterDistributesOverMethod).compile();
            if (probeContext.getMetaData() == null) return 0;
            return (probeContext.getEventRecorder().hasEvents() ? 2 : 0) | (probeContext.getMetaData().isUntimed() ? 1 : 0);
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    /**
     * Merges the tree twice: once with the given handles and once with every handle negated in
     * place, and the second results get call tree id -1. For example, handles {4, 7} become {-4,
     * -7} and stay that way in the caller's array.
     */
    public void addPayload(JavaCollector probeCollector, String probeName, long treeId, int[] handles) {
        try {
            checkProbeContext(probeCollector, probeName);
            if (probeContext != null) {
                addPayload(treeId, handles, false);

                // The same tree with negative node ID
                for (int i = 0; i < handles.length; i++) {
                    handles[i] = -handles[i];
                }
                addPayload(treeId, handles, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Expects the probe context already bound by initPayloadTree; otherwise the exception is
     * printed and nothing is written at outPointer.
     */
    public void getPayloadValueForTree(long treeId, int[] handles, int typeIndex, long outPointer) {
        try {
            boolean recordOneInvocation = probeContext.getMetaData().isSecondaryPayloads();
            boolean mustTime = probeContext.getMetaData().isPartiallyTimed();
            countPayloadTree(treeId, typeIndex, outPointer, payloadMerger.mergeTree(originalCallTreeToPayloadEntries, handles, recordOneInvocation, mustTime, true, viewFilter));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void addUnrecordedPayloadTree(long treeId, long[] startOffsetsOfVisibleIntervals, int typeIndex, long outPointer) {
        try {
            boolean recordOneInvocation = probeContext.getMetaData().isSecondaryPayloads();
            boolean mustTime = probeContext.getMetaData().isPartiallyTimed();
            // After counting, the collected entries and the view filter are dropped, so a later
            // merge sees neither until the visitor fills the map again.
            countPayloadTree(treeId, typeIndex, outPointer, payloadMerger.mergeIntervals(originalCallTreeToPayloadEntries, startOffsetsOfVisibleIntervals, recordOneInvocation, mustTime, viewFilter));
            originalCallTreeToPayloadEntries.clear();
            viewFilter = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns null for a tree id that no countPayloadTree has stored since the last reset.
     */
    public BasePayloadInfo[] getCallTreePayloads(long treeId) {
        return requestedCallTreeToPayloadEntries.get(treeId);
    }

    /**
     * Sums the time for typeIndex and the invocation counts over the merged payloads and writes
     * both as 8-byte longs at outPointer and outPointer+8. For example, times 100 and 250 with
     * counts 2 and 3 write 350 and 5; the array is also kept for getCallTreePayloads.
     */
    private void countPayloadTree(long treeId, int typeIndex, long outPointer, Collection<BasePayloadInfo> versions) {
        long count = 0;
        long invocations = 0;
        BasePayloadInfo[] payloadInfos = versions.toArray(EMPTY_PAYLOADS);
        requestedCallTreeToPayloadEntries.put(treeId, payloadInfos);
        for (BasePayloadInfo payloadInfo : payloadInfos) {
            count += payloadInfo.getTime(typeIndex);
            invocations += payloadInfo.getCount();
        }
        payloadMerger.reset();
        UnsafeAccess.putLong(outPointer, count);
        UnsafeAccess.putLong(outPointer+8, invocations);
    }

    /**
     * Each merged result is cast to ProbePayload, tagged with treeId and added to its descriptor
     * group, and the merger is reset afterwards.
     */
    private void addPayload(long treeId, int[] handles, boolean isNegative) {
        boolean recordOneInvocation = probeContext.getMetaData().isSecondaryPayloads();
        boolean mustTime = probeContext.getMetaData().isPartiallyTimed();
        Collection<BasePayloadInfo> versions = payloadMerger.mergeTree(originalCallTreeToPayloadEntries, handles, recordOneInvocation, mustTime, false, viewFilter);
        for (BasePayloadInfo version : versions) {
            ProbePayload payload = (ProbePayload) version;
            payload.setTreeId(treeId);
            if (isNegative) {
                version.setCallTreeId(-1);
            }
            addPayloadToMap(payload, recordOneInvocation, mustTime);
        }
        payloadMerger.reset();
    }

    /**
     * Looks up the context only while none is bound, so a different probeName is ignored until
     * reset; the lookup also attaches payloadVisitor to that probe's event recorder.
     */
    private void checkProbeContext(JavaCollector probeCollector, String probeName) {
        if (probeContext == null) {
            probeContext = probeCollector.getProbeContext(probeName);
            probeContext.getEventRecorder().setPayloadVisitor(payloadVisitor);
        }
    }

    public byte[] getHotspotRootsBytes(JavaCollector probeCollector, int typeIndex) {
        try {
            // Clears the descriptor table that each group's writeTo receives; its values are
            // written after the terminating false.
            probeCollector.lastUsedDescriptors.clear();
            originalCallTreeToPayloadEntries.clear();
            bos.reset();
            boolean untimed = false;
            boolean mustTime = false;
            if (probeContext.getMetaData() != null) {
                untimed = probeContext.getMetaData().isUntimed();
                mustTime = probeContext.getMetaData().isPartiallyTimed();
            }
            // Layout: mustTime, then true and the merged payload for each selected group, then
            // false, then the descriptors; with no metadata both flags stay false.
            dos.writeBoolean(mustTime);
            for (PayloadGroup payloadEntry : idToPayloadEntries.values()) {
                payloadEntry.writeTo(dos, typeIndex, untimed, mustTime, probeCollector.lastUsedDescriptors);
            }
            dos.writeBoolean(false);
            ProbeHandler.writeDescriptors(dos, probeCollector.lastUsedDescriptors.values(), true);
            return bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Returns three rows for each payload in the group: tree id, time for typeIndex, and the count
     * negated when deferred, so a deferred payload with count 5 gives -5. Returns null when no
     * group has that id.
     */
    public long[][] getHotspotOrigins(int probeDescriptorId, int typeIndex) {
        try {
            PayloadGroup payloadGroup = idToPayloadEntries.get(probeDescriptorId);
            long[][] result = null;
            if (payloadGroup != null) {
                ArrayList<ProbePayload> payloads = payloadGroup.payloads;
                result = new long[3][payloads.size()];
                for (int i = 0; i < payloads.size(); i++) {
                    ProbePayload payload = payloads.get(i);
                    result[0][i] = payload.getTreeId();
                    result[1][i] = payload.getTime(typeIndex);
                    result[2][i] = payload.isDeferred() ? -payload.getCount() : payload.getCount();
                }
            }
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * All payloads filed under one descriptor id, kept one by one for getHotspotOrigins and folded
     * into mergedPayload for getHotspotRootsBytes.
     */
    private static class PayloadGroup {
        ArrayList<ProbePayload> payloads = new ArrayList<ProbePayload>();
        ProbePayload mergedPayload;

        public void add(ProbePayload payload, boolean recordOneInvocation, boolean mustTime) {
            payloads.add(payload);
            // The first payload picks the merged kind, with recordOneInvocation taking precedence
            // over mustTime; flags passed on later calls do not change it.
            if (mergedPayload == null) {
                if (recordOneInvocation) {
                    mergedPayload = new SecondaryPayload(payload);
                } else if (mustTime) {
                    mergedPayload = new PartiallyTimedPayload(payload);
                } else {
                    mergedPayload = new ProbePayload(payload);
                }
            } else {
                mergedPayload.merge(payload);
            }
        }

        /**
         * Groups are equal when their merged payloads share a descriptor id; equals and hashCode
         * need at least one add, so that mergedPayload is set.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof PayloadGroup) {
                PayloadGroup other = (PayloadGroup) obj;
                if (mergedPayload.getZendeNoDescriptor().getId() == other.mergedPayload.getZendeNoDescriptor().getId()) return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mergedPayload.getZendeNoDescriptor().getId();
        }

        public void writeTo(DataOutputStream dos, int typeIndex, boolean untimed, boolean mustTime, ProbeCallback<Probe> descriptors) throws IOException {
            // A group is written only if the probe is untimed, typeIndex is 4, its time for
            // typeIndex is positive, or mustTime holds and it was counted; otherwise nothing is
            // written, not even a false flag.
            if (untimed || typeIndex == 4 || mergedPayload.getTime(typeIndex) > 0 || mustTime && mergedPayload.getCount() > 0) {
                dos.writeBoolean(true);
                mergedPayload.writeTo(dos, typeIndex, descriptors);
            }
        }
    }
}
