/*
 * Walks each requested PayloadHistory in a fixed order: the archived linked chain, then the recent
 * chain, then the mergedPayloads list unless sample times are requested, skipping payloads of
 * other types. With one id, payloads go into a reusable results list as they are, or wrapped in
 * TimedSamplePayload. With several ids, they are folded into a map keyed by their summary. Both
 * containers are fields reused across calls and are returned directly, so a returned collection
 * changes on later calls or on reset. An instance has no synchronization.
 */
package com.zendeno.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the payloads of payload histories, merging equivalent payloads when more than one history is requested.
 */
class PayloadCollector
{
    /**
     * Map from {@link TypedPayloadInfo} to itself, to merge equivalent objects.
     */
    private HashMap merged = new HashMap();

    /**
     * Output of the single-id path; callers get this list itself, so it changes on the next
     * single-id call or reset.
     */
    private ArrayList results = new ArrayList();

    /**
     * Shorthand for collectPayloads with no sample-time wrapping and type filter 0, which keeps
     * every type.
     */
    public Collection collect(Map payloadHistoryMap, long[] payloadIds)
    {
        return collectPayloads(payloadHistoryMap, payloadIds, false, 0);
    }

    public Collection collectPayloads(Map payloadHistoryMap, long[] payloadIds, boolean sampleTimes, int payloadType)
    {
        // With exactly one id nothing is merged, so payloads keep their history order. An empty id
        // array takes the else branch and returns an empty key set.
        if (payloadIds.length == 1)
        {
            results.clear();
            // A missing history gives an empty results list rather than null.
            PayloadHistory payloadHistory = (PayloadHistory) payloadHistoryMap.get(new Long(payloadIds[0]));
            if (payloadHistory != null)
            {
                BasePayloadInfo payload = payloadHistory.archived;
                while (payload != null)
                {
                    addPayload(payloadType, payload, sampleTimes);
                    payload = payload.nextPayload;
                }
                payload = payloadHistory.recent;
                while (payload != null)
                {
                    addPayload(payloadType, payload, sampleTimes);
                    payload = payload.nextPayload;
                }
                // With sampleTimes set, mergedPayloads are skipped and only the archived and
                // recent chains are reported.
                if (!sampleTimes)
                {
                    List mergedPayloads = payloadHistory.mergedPayloads;
                    for (int i = 0; mergedPayloads != null && i < mergedPayloads.size(); i++)
                    {
                        payload = (BasePayloadInfo) mergedPayloads.get(i);
                        addPayload(payloadType, payload, sampleTimes);
                    }
                }
            }
            return results;
        }
        else
        {
            merged.clear();
            for (int i = 0; i < payloadIds.length; i++)
            {
                PayloadHistory payloadHistory = (PayloadHistory) payloadHistoryMap.get(new Long(payloadIds[i]));
                if (payloadHistory == null)
                {
                    continue;
                }
                BasePayloadInfo payload = payloadHistory.archived;
                while (payload != null)
                {
                    mergeInto(payloadType, payload, sampleTimes);
                    payload = payload.nextPayload;
                }
                payload = payloadHistory.recent;
                while (payload != null)
                {
                    mergeInto(payloadType, payload, sampleTimes);
                    payload = payload.nextPayload;
                }
                if (!sampleTimes)
                {
                    List mergedPayloads = payloadHistory.mergedPayloads;
                    for (int j = 0; mergedPayloads != null && j < mergedPayloads.size(); j++)
                    {
                        payload = (BasePayloadInfo) mergedPayloads.get(j);
                        mergeInto(payloadType, payload, sampleTimes);
                    }
                }
            }
            // Returns the map's live key view; each key is a summary into which all equal payloads
            // were merged.
            return merged.keySet();
        }
    }

    private void mergeInto(int payloadType, BasePayloadInfo payload, boolean sampleTimes)
    {
        // Type 0 disables filtering; any other value keeps only payloads whose getType matches it.
        if (payloadType != 0 && payload.getType() != payloadType)
        {
            return;
        }
        TypedPayloadInfo newPayload = toSummary(payload, sampleTimes);
        // The lookup relies on TypedPayloadInfo equality. When an equal summary already exists,
        // the raw payload is merged into it and the new summary is dropped; otherwise the new
        // summary becomes both key and value.
        TypedPayloadInfo existingPayload = (TypedPayloadInfo) merged.get(newPayload);
        if (existingPayload != null)
        {
            existingPayload.merge(payload);
        }
        else
        {
            merged.put(newPayload, newPayload);
        }
    }

    private void addPayload(int payloadType, BasePayloadInfo payload, boolean sampleTimes)
    {
        // Same type filter as in mergeInto: 0 accepts everything.
        if (payloadType != 0 && payload.getType() != payloadType)
        {
            return;
        }
        if (sampleTimes)
        {
            results.add(new TimedSamplePayload(payload));
        }
        else
        {
            results.add(payload);
        }
    }

    private TypedPayloadInfo toSummary(BasePayloadInfo payload, boolean sampleTimes)
    {
        if (sampleTimes)
        {
            return new TimedSamplePayload(payload);
        }
        else
        {
            return new TypedPayloadInfo(payload);
        }
    }

    public void reset()
    {
        merged.clear();
        results.clear();
    }
}
