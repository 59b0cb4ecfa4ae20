/*
 * Gathers payload entries for a view, either straight from per-type call-tree arrays or from raw
 * entry lists keyed by type or thread. Single-type collection returns the entries themselves in a
 * reused list. Every other path wraps each entry in a MergedPayloadInfo and, through addPayload,
 * folds wrappers that compare equal into one map entry. Both result collections are fields, so
 * each collect call clears and refills whatever the previous call returned.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.filter.ViewFilterBuilder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfoCopy;
import com.zendeno.agent.probe.structures.CallTreePayload;
import com.zendeno.agent.util.collection.primitive.DefaultIndexedStore;
import com.zendeno.agent.util.collection.primitive.DefaultLongSet;
import com.zendeno.agent.util.collection.primitive.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PayloadCollector{
	private HashMap<BasePayloadInfo, BasePayloadInfo> mergedPayloads = new HashMap<BasePayloadInfo, BasePayloadInfo>();
	private ArrayList<BasePayloadInfo> payloads = new ArrayList<BasePayloadInfo>();

	public Collection<BasePayloadInfo> collect(Map<Integer,CallTreePayload> payloadMap,int[] payloadTypes)
	{
		// With exactly one type no merging is needed, so entries are added as-is. The two loops
		// together visit every index of the array, skipping nulls and entries whose count is not
		// positive.
		if(payloadTypes.length==1){
			payloads.clear();
			CallTreePayload callTreePayload = payloadMap.get(payloadTypes[0]);
			if(callTreePayload!=null) {
				BasePayloadInfo[] infos = callTreePayload.entries;
				if(infos!=null){
					for (int i=0;i<infos.length&&i < callTreePayload.activeEntries;i++) {
						BasePayloadInfo payloadInfo = infos[i];
						if (payloadInfo != null && payloadInfo.getCount() > 0)
							payloads.add(payloadInfo);
					}
					// the entries behind the active ones are collected as well
					for (int i=callTreePayload.activeEntries;i<infos.length;i++){
						BasePayloadInfo payloadInfo = infos[i];
						if(payloadInfo != null && payloadInfo.getCount() > 0){
							payloads.add(payloadInfo);
						}
					}
					}
			}
			// The field itself is returned, not a copy, so the next collect or clear call empties
			// it.
			return payloads;
		}else {
			mergedPayloads.clear();
			// Passing type 0 to addPayload turns off its type check, so entries of every listed
			// type fold into the same map.
			for (int payloadType : payloadTypes) {
				CallTreePayload callTreePayload = payloadMap.get(payloadType);
				if(callTreePayload!=null) {
					BasePayloadInfo[] infos = callTreePayload.entries;
					if(infos!=null){
						for (int i=0;i<infos.length&&i < callTreePayload.activeEntries;i++) {
							BasePayloadInfo payloadInfo = infos[i];
							if (payloadInfo != null && payloadInfo.getCount() > 0)
								addPayload(0,payloadInfo, false, false, false);
						}
						// the entries behind the active ones are collected as well
						for (int i=callTreePayload.activeEntries;i<infos.length;i++){
							BasePayloadInfo payloadInfo = infos[i];
							if(payloadInfo != null && payloadInfo.getCount() > 0){
								addPayload(0,payloadInfo,false, false, false);
							}
						}
					}
					}
			}
			// A live key-set view of the merge map, which changes on the next call.
			return this.mergedPayloads.keySet();
		}
	}


	private void addPayload(int payloadType, BasePayloadInfo payloadInfo,
            boolean refCounts, boolean allObjects, boolean rawEntriesPayload) {
        // A nonzero payloadType keeps only entries of that type.
        if (payloadType != 0) {
            if (payloadInfo.getType() != payloadType) {
                return;
            }
        }
        MergedPayloadInfo payload = this.createPayload(payloadInfo, refCounts, allObjects,
					rawEntriesPayload);
		// The wrapper's equals and hashCode decide what merges: a new wrapper equal to a stored
		// one is merged into the stored one and then discarded.
		MergedPayloadInfo found = (MergedPayloadInfo) mergedPayloads.get(payload);
		if (found != null) {
			found.merge(payload);
		} else {
            mergedPayloads.put(payload, payload);
        }
    }

	private MergedPayloadInfo createPayload(BasePayloadInfo payloadInfo,
			boolean refCounts, boolean allObjects, boolean rawEntriesPayload) {
		// Without refCounts a plain MergedPayloadInfo is built. With refCounts, allObjects picks
		// PayloadInfoCopy over PayloadInfo, and the raw-entries flag is carried over.
		if ((refCounts)) {
			return allObjects ? new PayloadInfoCopy(payloadInfo).withRawEntries(rawEntriesPayload)
					: new PayloadInfo(payloadInfo).withRawEntries(rawEntriesPayload);
		} else {
			return new MergedPayloadInfo(payloadInfo);
		}
	}

	public void clear() {
		mergedPayloads.clear();
		payloads.clear();
	}

	public Collection<BasePayloadInfo> collectByIds(
                DefaultIndexedStore<List<BasePayloadInfo>> rawEntriesPayloadMap,
			int[] payloadTypes, boolean refCounts, boolean allObjects,
			ViewFilterBuilder viewFilter) {

		this.mergedPayloads.clear();
		// For each type, the list stored under that type is added; with refCounts, the list stored
		// under its negation is also added, flagged as raw entries. For example, type 5 reads keys
		// 5 and -5.
		for (int payloadType : payloadTypes) {
			this.addMatching(allObjects, rawEntriesPayloadMap.get(payloadType),
					viewFilter, false);
			if (refCounts) {
				this.addMatching(allObjects, rawEntriesPayloadMap.get(-payloadType),
						viewFilter, true);
			}
		}

		return mergedPayloads.keySet();
	}

	private void addMatching(boolean allObjects,
			List<BasePayloadInfo> matchingPayloads, ViewFilterBuilder viewFilter,
			boolean rawEntriesPayload) {
		// A type with no stored list is skipped.
		if (matchingPayloads != null) {
			int size = matchingPayloads.size();
			for (int i = 0; i < size; i++) {
				BasePayloadInfo payloadInfo = matchingPayloads
						.get(i);
				// Descriptors are cast to ProfileNode for the view filter, and entries it rejects
				// are dropped before any wrapper is built.
				if (ViewFilterBuilder.accepts(viewFilter, (ProfileNode) payloadInfo.getDescriptor())) {
					// The entry's own type is passed, so addPayload's type check always passes
					// here.
					addPayload(payloadInfo.getType(), payloadInfo,
							true, allObjects, rawEntriesPayload);
				}
			}
		}
	}

	public Collection<BasePayloadInfo> collectByThreads(
            DefaultIndexedStore<List<BasePayloadInfo>> rawEntriesPayloadMap,
			long[] selectedThreads, boolean refCounts,
			ViewFilterBuilder viewFilter) {

		this.mergedPayloads.clear();
		LongSet payloadFilter = null;
		// A null thread array leaves the filter null, which accepts entries from all threads.
		if (selectedThreads != null) {
			payloadFilter = new DefaultLongSet(selectedThreads);
		}

		// Only the list stored under key 0 is read.
		List<BasePayloadInfo> allPayloads = rawEntriesPayloadMap.get(0);
		if (allPayloads != null) {
			for (BasePayloadInfo payload : allPayloads) {
				if (payloadFilter == null
						|| payloadFilter.contains(payload.getThreadManagerId())) {
					if (ViewFilterBuilder.accepts(viewFilter, (ProfileNode) payload.getDescriptor())) {
						// Wrapping always takes the refCounts branch of createPayload. The
						// caller's refCounts flag sits in the allObjects position, choosing
						// PayloadInfoCopy when it is true and PayloadInfo otherwise.
						addPayload(payload.getType(), payload, true,
								refCounts, false);
					}
				}
			}
		}

		return this.mergedPayloads.keySet();
	}

}
