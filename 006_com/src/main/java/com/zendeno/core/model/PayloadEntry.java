/*
 * A payload record attached to a call node. It adds grouping by type, plus merging and unmerging
 * of times and counts, to its base class.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.structures.Payload;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PayloadEntry extends DeferrablePayloadInfo implements Payload
{
    /**
     * Buckets payloads into a map from type to a list of entries, preserving input order within
     * each bucket. An empty input gives an empty map.
     */
    public static Map groupByType(List payloads)
    {
        Map map = new HashMap();
        for (Iterator it = payloads.iterator(); it.hasNext(); )
        {
            PayloadEntry payloadEntry = (PayloadEntry) it.next();
            Integer type = payloadEntry.getType();
            List list = (List) map.get(type);
            if (list == null)
            {
                list = new LinkedList();
                map.put(type, list);
            }
            list.add(payloadEntry);
        }
        return map;
    }


    public PayloadEntry()
    {

    }

    public PayloadEntry(int type, Object descriptorRef)
    {
        super(type, descriptorRef);
    }

    public PayloadEntry(int type, Object descriptor, long value, int someCount, int someFlag)
    {
        super(type, descriptor, value, someCount, someFlag);
    }

    public int getCount()
    {
        return getPrimaryCount();
    }

    public void merge(PayloadEntry entry)
    {
        // Adds the other entry's times at weight 1.0 and then its count. unmerge subtracts both in
        // the same way.
        addTime(entry, 1.0d);
        count += entry.getCount();
    }

    public void unmerge(PayloadEntry entry) {
      subtractTime(entry);
      count -= entry.getCount();
    }

}
