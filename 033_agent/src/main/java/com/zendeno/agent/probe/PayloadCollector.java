/*
 * Gathers payload infos with a positive primary count. The input is either the call-tree paths of
 * a map keyed by Long path id, or a flat collection filtered by call tree or by thread. For a
 * single path the raw payloads are returned in array order. Otherwise each payload is wrapped in a
 * TypedPayloadInfo key, and payloads with equal keys are merged through payloadsByKey. Every
 * method clears and refills the same two collections and returns one of them or a view of one, so
 * a result holds only until the next call on this instance.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ExportablePayloadInfo;
import com.zendeno.agent.probe.payload.MergingPayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.CallTreePayloads;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class to collect TypedPayloadInfos from the different locations.
 * Reuses its result collections between calls.
 * This class in NOT thread-safe!
 */
class PayloadCollector
{

    /**
     * Maps each key to itself, so a lookup with an equal new key returns the stored instance,
     * which then absorbs the new one.
     */
    private HashMap payloadsByKey = new HashMap();
    /**
     * Result of the single-path case of collectPayloads, handed to the caller as it is.
     */
    private ArrayList payloadList = new ArrayList();

    public Collection collectPayloads(Map callTreePayloadMap, long[] callTreePathIds)
    {
        // One path needs no merging, so payloads go into the list unwrapped. Ids {7} return the
        // payloads stored under 7L, while ids {7, 9} build merged keys. An empty id array takes
        // the else branch and yields an empty set.
        if (callTreePathIds.length == 1)
        {
            payloadList.clear();
            // A path id with no entry in the map, or an entry without a payload array, leaves the
            // list empty.
            final CallTreePayloads pathPayloads = (CallTreePayloads) callTreePayloadMap.get(new Long(callTreePathIds[0]));
            if (pathPayloads != null)
            {
                final BasePayloadInfo[] allPayloads = pathPayloads.payloads;
                if (allPayloads != null)
                {
                    // The payloads are kept in the order they were added, so the first loop visits
                    // every slot and the second one none.
                    for (int i = 0; i < allPayloads.length && i < allPayloads.length; i++)
                    {
                        final BasePayloadInfo payload = allPayloads[i];
                        if (payload != null && payload.getPrimaryCount() > 0)
                            payloadList.add(payload);
                    }
                    for (int i = allPayloads.length; i < allPayloads.length; i++)
                    {
                        final BasePayloadInfo payload = allPayloads[i];
                        if (payload != null && payload.getPrimaryCount() > 0)
                            payloadList.add(payload);
                    }
                }
            }
            // Returns the reused list itself, which the next call clears.
            return payloadList;
        }
        else
        {
            // Each payload of each listed path is wrapped as a plain TypedPayloadInfo with type
            // filter 0, so equal keys coming from different paths fold into one.
            payloadsByKey.clear();
            for (int j = 0; j < callTreePathIds.length; j++)
            {
                final CallTreePayloads pathPayloads = (CallTreePayloads) callTreePayloadMap.get(new Long(callTreePathIds[j]));
                if (pathPayloads != null)
                {
                    final BasePayloadInfo[] allPayloads = pathPayloads.payloads;
                    if (allPayloads != null)
                    {
                        for (int i = 0; i < allPayloads.length && i < allPayloads.length; i++)
                        {
                            final BasePayloadInfo payload = allPayloads[i];
                            if (payload != null && payload.getPrimaryCount() > 0)
                                addPayload(0, payload, false, false);
                        }

                        for (int i = allPayloads.length; i < allPayloads.length; i++)
                        {
                            final BasePayloadInfo payload = allPayloads[i];
                            if (payload != null && payload.getPrimaryCount() > 0)
                                addPayload(0, payload, false, false);
                        }
                    }
                }
            }
            // The key set is a live view of payloadsByKey, so it changes as soon as this collector
            // is used again.
            return payloadsByKey.keySet();
        }
    }

    /**
     * payloadType 0 turns the type filter off. The collect methods pass either 0 or the payload's
     * own type, so every payload they hand in gets through.
     */
    private void addPayload(int payloadType, BasePayloadInfo payload, boolean exportable, boolean merge)
    {
        if (payloadType == 0 || payload.getType() == payloadType)
        {
            final TypedPayloadInfo key = createKey(payload, exportable, merge);
            final TypedPayloadInfo existing = (TypedPayloadInfo) payloadsByKey.get(key);
            // On a duplicate key the new wrapper is merged into the first one stored and is then
            // dropped.
            if (existing != null)
                existing.merge(key);
            else
                payloadsByKey.put(key, key);
        }
    }

    /**
     * support2_1 true selects MergingPayloadInfo when merge is set and ExportablePayloadInfo
     * otherwise. With support2_1 false a plain TypedPayloadInfo is returned and merge is ignored.
     */
    private TypedPayloadInfo createKey(BasePayloadInfo payload, boolean support2_1, boolean merge)
    {
        if (support2_1)
        {
            if (merge)
                return new MergingPayloadInfo(payload);
            else
                return new ExportablePayloadInfo(payload);
        }
        else
            return new TypedPayloadInfo(payload);
    }

    /**
     * Clears internal caches
     */
    public void clear()
    {
        payloadsByKey.clear();
        payloadList.clear();
    }

    public Collection collectByCallTree(Collection payloads, long[] callTreePaths, boolean merge)
    {
        payloadsByKey.clear();
        // Set of the requested call-tree ids; a payload whose call-tree id is not in it is
        // skipped.
        final LongSet filter = new LongOpenHashSet(callTreePaths);
        for (Iterator it = payloads.iterator(); it.hasNext();)
        {
            final BasePayloadInfo payload = (BasePayloadInfo) it.next();
            if (filter.contains(payload.getCallTreeId()))
                addPayload(payload.getType(), payload, true, merge);
        }
        return payloadsByKey.keySet();
    }

    public Collection collectByThread(Collection payloads, long[] threads, boolean merge)
    {
        payloadsByKey.clear();
        LongSet filter = null;
        if (threads != null)
            filter = new LongOpenHashSet(threads);
        for (Iterator it = payloads.iterator(); it.hasNext();)
        {
            final BasePayloadInfo payload = (BasePayloadInfo) it.next();
            // Only payloads with call-tree id 0 are taken here. A null thread array accepts them
            // from every thread; otherwise their thread id must be listed.
            if (payload.getCallTreeId() == 0)
            {
                if (filter == null || filter.contains(payload.getThreadId()))
                    addPayload(payload.getType(), payload, true, merge);
            }
        }
        return payloadsByKey.keySet();
    }

}
