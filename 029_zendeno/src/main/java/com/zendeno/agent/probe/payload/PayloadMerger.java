/*
 * Folds payloads from several stored buffers into a set of clones, where equal payloads are merged
 * into one clone. It also offers static helpers that combine collections of DeferrablePayloadInfo.
 * merge and select share one instance map that each call clears first, so a result from one call
 * changes on the next call to merge, select, clear or release. The static helpers index by a
 * TreeMap ordered by DescriptionComparator. Entries that compare equal by description and type are
 * combined, and results come out in that order: null descriptions first, then by description, then
 * by type.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.structures.CallTreePayloads;
import com.zendeno.agent.probe.structures.PayloadBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayloadMerger
{
    //~ Instance fields --------------------------------------------------------

    /**
     * Folded payloads of the last merge or select, keyed by payload equality; reused between
     * calls, so a returned collection is valid until clear or release.
     */
    private final Map<BasePayloadInfo, BasePayloadInfo> folded = new HashMap<BasePayloadInfo, BasePayloadInfo>();

    //~ Methods ----------------------------------------------------------------

    /**
     * Collects the payloads of each call tree id (Long keys to CallTreePayloads) and folds equal
     * payloads into one copy.
     */
    public Collection<BasePayloadInfo> merge(Map callTreePayloadMap, long[] ids)
    {
        // Clearing first makes the result cover only these ids. The returned values() is a live
        // view of the shared map.
        folded.clear();
        for (int i = 0; i < ids.length; i++)
        {
            // Ids absent from the map are skipped. The map is raw, so a value that is not a
            // CallTreePayloads fails the cast.
            CallTreePayloads payloads = (CallTreePayloads)callTreePayloadMap.get(Long.valueOf(ids[i]));
            if (payloads != null)
                fold(payloads.payloads);
        }
        return folded.values();
    }

    /**
     * Same as merge for the buffers of the recording generation (Integer keys to PayloadBuffer).
     */
    public Collection<BasePayloadInfo> select(Map callTreePayloadMap, int[] ids)
    {
        folded.clear();
        for (int i = 0; i < ids.length; i++)
        {
            // Keys are Integer here and Long in merge, so each map must be queried with its own
            // key type.
            PayloadBuffer buffer = (PayloadBuffer)callTreePayloadMap.get(Integer.valueOf(ids[i]));
            if (buffer != null)
                fold(buffer.payloads);
        }
        return folded.values();
    }

    private void fold(BasePayloadInfo[] payloads)
    {
        for (BasePayloadInfo payload : payloads)
        {
            // Null slots in the array are skipped.
            if (payload == null)
                continue;
            // Example: folding [a, b, a2] where a2.equals(a) gives two entries, a clone of a with
            // a2 merged into it and a clone of b. Stored payloads are not changed.
            BasePayloadInfo existing = folded.get(payload);
            if (existing == null)
            {
                // a copy, so merging does not change the stored payload
                existing = (BasePayloadInfo)payload.clone();
                folded.put(existing, existing);
            }
            else
                existing.merge(payload);
        }
    }

    public void clear()
    {
        folded.clear();
    }

    public void release()
    {
        folded.clear();
    }

    //~ Static methods ---------------------------------------------------------

    public static <T extends DeferrablePayloadInfo> List<T> mergeAll(Collection<? extends T> c1, Collection<? extends T> c2)
    {
        // When c1 is null, each element of c2 gets its own fresh copy filled by accumulate.
        // Duplicates within c2 are not combined in this branch. c2 must not be null.
        if (c1 == null)
        {
            List<T> l = new ArrayList<T>(c2.size());
            for (T payload : c2)
            {
                T copy = (T)payload.copy();
                copy.accumulate(payload);
                l.add(copy);
            }

            return l;
        }

        // The elements of c1 are used in place and are changed by accumulate. If two elements of
        // c1 compare equal, the later one replaces the earlier as the map value.
        Map<T, T> map = indexByKey(c1);

        for (T payload : c2)
        {
            // A c2 element with no match adds a copy of itself, not the element, and then
            // accumulates into that copy.
            findOrAdd(map, payload).accumulate(payload);
        }

        // The result is a new list in comparator order.
        c1 = new ArrayList<T>(map.values());
        return (List<T>)c1;

    }

    public static <T extends DeferrablePayloadInfo> List<T> mergeExisting(
            Collection<? extends T> c1, Collection<? extends T> c2)
    {
        if (c1 == null)
        {
            // Without a base there is nothing to subtract from, so null is returned.
            return null;
        }

        Map<T, T> map = indexByKey(c1);
        for (T payload : c2)
        {
            // Matching uses the comparator (description, then getType), not equals. Elements of c2
            // with no match are ignored.
            T existing = map.get(payload);
            if (existing != null)
            {
                existing.subtract(payload);
            }
        }

        c1 = new ArrayList<T>(map.values());
        return (List<T>)c1;
    }

    private static <T extends DeferrablePayloadInfo> T findOrAdd(Map<T, T> map, T payload)
    {
        T existing = map.get(payload);
        if (existing == null)
        {
            existing = (T)payload.copy();
            map.put(existing, existing);
        }

        return existing;
    }

    private static <T extends DeferrablePayloadInfo> TreeMap<T, T> indexByKey(Collection<? extends T> c1)
    {
        TreeMap<T, T> map = new TreeMap<T, T>(new DescriptionComparator());
        for (T payload : c1)
        {
            map.put(payload, payload);
        }

        return map;
    }

    //~ Inner Classes ----------------------------------------------------------

    private static class DescriptionComparator implements Comparator
    {
        public int compareInfos(BasePayloadInfo o1, BasePayloadInfo o2)
        {
            int rv;

            // Null descriptions sort before non-null ones. Example: (null, 5) vs ("x", 1) gives
            // -1.
            if (o1.getDescription() == null)
            {
                rv = o2.getDescription() == null ? 0 : -1;
            }
            else
            {
                if (o2.getDescription() == null)
                {
                    rv = 1;
                }
                else
                {
                    rv = o1.getDescription().compareTo(o2.getDescription());
                }
            }

            // Ties on description are broken by type. For ("a", 5) vs ("a", 7), Integer.compare
            // gives a negative result.
            return rv != 0 ? rv : Integer.compare(o1.getType(), o2.getType());
        }

        @Override
        public int compare(Object arg0, Object arg1)
        {
            return compareInfos((BasePayloadInfo)arg0, (BasePayloadInfo)arg1);
        }
    }
}
