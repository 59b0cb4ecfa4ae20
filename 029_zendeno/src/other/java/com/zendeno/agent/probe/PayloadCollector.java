/*
 * Gathers payload entries for a set of ids or threads, either from per-id buffers or from an index
 * of payload lists. Matching entries are returned as they are for a single id, or else wrapped and
 * merged with equal entries through a shared map. Each result is one of this object's reused
 * fields or a key-set view of one, so it must be consumed before the next collect or clear call.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.common.collections.IntHashMap;
import com.zendeno.agent.common.data.ThreadIdPredicate;
import com.zendeno.agent.common.data.ThreadIdSet;
import com.zendeno.agent.probe.filter.DescriptorFilter;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferredPayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayload;
import com.zendeno.agent.probe.structures.PayloadBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PayloadCollector {
	/**
	 * Keys and values are the same object; the lookup finds the stored payload equal to a new one
	 * so the new one can be merged into it.
	 */
	private HashMap<BasePayloadInfo, BasePayloadInfo> mergedPayloads = new HashMap<>();
	private ArrayList<BasePayloadInfo> payloadList = new ArrayList<>();

	public Collection<BasePayloadInfo> collectByIds(Map<Integer, PayloadBuffer> payloadBuffers, int[] ids) {
		// A single id needs no merging, so entries are listed as stored, without wrapping.
		if (ids.length == 1) {
			payloadList.clear();
			int id = ids[0];
			PayloadBuffer buffer = payloadBuffers.get(id);
			if (buffer != null) {
				BasePayloadInfo[] payloads = buffer.payloads;
				if (payloads != null) {
					// The two loops together visit every slot once: with 8 slots and count 3 they
					// cover 0 to 2, then 3 to 7; with count 10 the first covers all 8 and the
					// second none.
					for (int i = 0; i < payloads.length && i < buffer.count; i++) {
						BasePayloadInfo info = payloads[i];
						if (info != null && info.getPrimaryCount() > 0) {
							payloadList.add(info);
						}
					}
					for (int i = buffer.count; i < payloads.length; ++i) {
						BasePayloadInfo info = payloads[i];
						if (info != null && info.getPrimaryCount() > 0) {
							payloadList.add(info);
						}
					}
				}
			}
			return payloadList;
		}
		else {
			// Entries from several ids go through mergeInfo with type 0 and construction false, so
			// each is wrapped by TypedPayload.wrap and combined with equal ones.
			mergedPayloads.clear();
			for (int id : ids) {
				PayloadBuffer buffer = payloadBuffers.get(id);
				if (buffer != null) {
					BasePayloadInfo[] payloads = buffer.payloads;
					if (payloads != null) {
						for (int i = 0; i < payloads.length && i < buffer.count; i++) {
							BasePayloadInfo info = payloads[i];
							if (info != null && info.getPrimaryCount() > 0) {
								mergeInfo(0, info, false, false, false, false);
							}
						}
						for (int i = buffer.count; i < payloads.length; ++i) {
							BasePayloadInfo info = payloads[i];
							if (info != null && info.getPrimaryCount() > 0) {
								mergeInfo(0, info, false, false, false, false);
							}
						}
					}
				}
			}
			return mergedPayloads.keySet();
		}
	}

	private void mergeInfo(int type, BasePayloadInfo payloadInfo, boolean construction, boolean forward, boolean result, boolean nitro) {
		// Type 0 accepts every entry; otherwise only entries of that type are merged. The first of
		// a group of equal payloads is stored and later ones are merged into it.
		if (type == 0 || payloadInfo.getType() == type) {
			BasePayloadInfo merged = resolvePayload(payloadInfo, construction, forward, result, nitro);
			BasePayloadInfo existingPayload = mergedPayloads.get(merged);
			if (existingPayload != null) {
				existingPayload.merge(merged);
			}
			else {
				mergedPayloads.put(merged, merged);
			}
		}
	}

	private BasePayloadInfo resolvePayload(BasePayloadInfo payloadInfo, boolean construction, boolean forward, boolean result, boolean nitro) {
		if (construction) {
			BasePayloadInfo deferred = DeferredPayloadInfo.create(payloadInfo, forward, result);
			deferred.deferredPayloadTree(nitro);
			return deferred;
		}
		else {
			return TypedPayload.wrap(payloadInfo);
		}
	}

	public void clear() {
		mergedPayloads.clear();
		payloadList.clear();
	}

	public Collection<BasePayloadInfo> collectByIndex(IntHashMap<List<BasePayloadInfo>> payloadIndexMap, int[] id, int type, boolean forward, boolean result, boolean nitro, DescriptorFilter filter) {
		mergedPayloads.clear();
		// For each id the list at that key is read, and with nitro also the list at the negated
		// key, whose entries are resolved with the nitro flag set.
		for (int i : id) {
			List<BasePayloadInfo> payloadList = payloadIndexMap.get(i);
			collectFromList(type, forward, result, payloadList, filter, false);
			if (nitro) {
				payloadList = payloadIndexMap.get(-i);
				collectFromList(type, forward, result, payloadList, filter, true);
			}
		}
		return mergedPayloads.keySet();
	}

	/**
	 * By position the caller passes type, forward, result and, last, whether the list came from a
	 * negated key; the first is the field hasData tests, the other three reach mergeInfo's
	 * forward, result and nitro in that order, with construction always true.
	 */
	private void collectFromList(int threadId, boolean construction, boolean forward, List<BasePayloadInfo> payloadList, DescriptorFilter filter, boolean result) {
		if (payloadList != null) {
			for (int i = 0, size = payloadList.size(); i < size; i++) {
				BasePayloadInfo payloadInfo = payloadList.get(i);
				if (hasData(payloadInfo, threadId) && DescriptorFilter.accepts(filter, (ProbeDescriptor) payloadInfo.getDescriptor())) {
					mergeInfo(payloadInfo.getType(), payloadInfo, true, construction, forward, result);
				}
			}
		}
	}

	public Collection<BasePayloadInfo> collectByThread(IntHashMap<List<BasePayloadInfo>> payloadIndexMap, long[] threadIds, int type, boolean construction, boolean forward, final DescriptorFilter filter) {
		mergedPayloads.clear();
		ThreadIdSet threadIdSet = null;
		// A null threadIds array applies no thread restriction.
		if (threadIds != null) {
			threadIdSet = new ThreadIdSet(threadIds);
		}

		// Three lists are read, at key 0 and at two fixed keys.
		collectThreadList(type, construction, forward, filter, threadIdSet, payloadIndexMap.get(0));
		collectThreadList(type, construction, forward, filter, threadIdSet, payloadIndexMap.get(0x7fffff9b));
		collectThreadList(type, construction, forward, filter, threadIdSet, payloadIndexMap.get(-2147483547));

		return mergedPayloads.keySet();
	}

	private void collectThreadList(int type, boolean construction, boolean forward, DescriptorFilter filter, ThreadIdPredicate threadIdSet, List<BasePayloadInfo> payloadList) {
		if (payloadList != null) {
			for (BasePayloadInfo payloadInfo : payloadList) {
				if ((threadIdSet == null || threadIdSet.accepts(payloadInfo.getThreadId())) && hasData(payloadInfo, type) && DescriptorFilter.accepts(filter, (ProbeDescriptor) payloadInfo.getDescriptor())) {
					mergeInfo(payloadInfo.getType(), payloadInfo, true, construction, forward, false);
				}
			}
		}
	}

	private static boolean hasData(BasePayloadInfo payloadInfo, int field) {
		// Either a positive time or a positive count for the field counts as data: time 0 with
		// count 2 passes.
		return payloadInfo.getTime(field) > 0 || payloadInfo.getCount(field) > 0;
	}
}
