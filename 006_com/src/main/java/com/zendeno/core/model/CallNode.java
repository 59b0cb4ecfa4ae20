/*
 * Extends a call-tree node with a lazily created CallNodeData that holds call-site ids and a list
 * of PayloadEntry children. readFrom fills both from the wire after the base fields and creates
 * the holder only when something arrives. As a result, getDetail may return null while getChildren
 * falls back to an empty list. accumulate unions call sites and matches payloads by description
 * and type in a TreeMap ordered by PayloadComparator, merging matches and storing the result
 * sorted. normalizeTimes scales payload times per type so that no type's total exceeds the node's
 * own value.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.backref.path.LongHolder;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.util.collections.primitives.IntArraySet;
import com.zendeno.core.util.intsets.IntCollection;
import com.zendeno.core.collections.api.maps.IntMapIterator;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallNode extends CallNodeData2
{
    /**
     * Null until readFrom, setData, setPayload or a merge needs it, so every accessor checks for
     * null first.
     */
    private CallNodeData data;


    public CallNode(CallNode2 valueNode)
    {
        super(valueNode);
    }


    public List getChildren()
    {
        // Never returns null: missing data or a missing payload list yields an immutable empty
        // list, and otherwise the live list is returned.
        List children = data == null ? null : data.payloads;
        if (children == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return children;
        }
    }


    public IntCollection getDetail()
    {
        // Unlike getChildren, this returns null when no call sites were recorded, so callers must
        // check.
        return data == null ? null : data.callSites;
    }

    protected void setData(CallNodeData data)
    {
        this.data = data;
    }



    /**
     * Sums getTime(type) of the children per payload type. For each type whose sum exceeds
     * getValue(), it multiplies those children's times by value/sum. Example: node value 100 and a
     * type with entries of 150 and 50 (sum 200) gives factor 0.5, so the entries become 75 and 25.
     * A type summing to 80 is left unchanged.
     */
    public void normalizeTimes(int type)
    {
        List children = getChildren();
        if (children == null || children.size() == 0)
        {
            return;
        }

        // find accumulated times
        IntObjectHashMap factory = new IntObjectHashMap();
        for (Iterator it = children.iterator(); it.hasNext(); )
        {
            PayloadEntry entry = (PayloadEntry) it.next();
            LongHolder holder = (LongHolder) factory.get(entry.getType());
            if (holder == null)
            {
                holder = new LongHolder(0);
                factory.put(entry.getType(), holder);
            }
            // Each LongHolder, keyed by payload type, accumulates that type's total across all
            // children.
            holder.value += entry.getTime(type);
        }

        // compute normalization factors on basis of holder's values
        IntMapIterator holderIt = factory.iterator();
        while (holderIt.hasNext())
        {
            holderIt.next();
            // Only types whose total is strictly larger than the node's value are scaled.
            if (((LongHolder) holderIt.value()).value > getValue())
            {
                // The cast to double keeps the factor fractional; dividing long by long would
                // truncate 100/200 to 0.
                double factor = (double) getValue() / ((LongHolder) holderIt.value()).value;

                // normalize
                for (Iterator it = children.iterator(); it.hasNext(); )
                {
                    PayloadEntry entry = (PayloadEntry) it.next();
                    if (entry.getType() == holderIt.key())
                    {
                        entry.multiplyTime(factor);
                    }
                }
            }
        }
    }


    /**
     * Wire order after the base fields is four boolean-prefixed runs: call-site ints, payload
     * entries, deferred payload entries, then probe id and name pairs. Each run continues while
     * the leading boolean is true, so the loop order must match the sender's.
     */
    public void readFrom(DataReader reader, AbstractConnection connection) throws IOException
    {
        super.readFrom(reader, connection);
        while (reader.readBoolean())
        {
            if (data == null)
            {
                data = new CallNodeData();
                data.callSites = new IntArraySet();
            }
            int newSiteId = reader.readInt();
            data.callSites.add(newSiteId);
        }
        while (reader.readBoolean())
        {
            PayloadEntry payloadEntry = new PayloadEntry();
            payloadEntry.readFields(reader, connection, Integer.MAX_VALUE, false);
            if (data == null)
            {
                data = new CallNodeData();
            }
            if (data.payloads == null)
            {
                data.payloads = new ArrayList();
            }
            data.payloads.add(payloadEntry);
        }
        while (reader.readBoolean())
        {
            PayloadEntry payloadEntry = new PayloadEntry();
            payloadEntry.readFields(reader, connection, Integer.MAX_VALUE, false);
            // Entries from this run differ from the previous run only in being marked deferred;
            // both runs append to the same payload list.
            payloadEntry.setDeferred();
            if (data == null)
            {
                data = new CallNodeData();
            }
            if (data.payloads == null)
            {
                data.payloads = new ArrayList();
            }
            data.payloads.add(payloadEntry);
        }
        while (reader.readBoolean())
        {
            int probeId = reader.readInt();
            String name = reader.readUTF();
            // Renames the connection's node for that probe id; nothing from this pair is stored on
            // this CallNode.
            connection.getNode(probeId).setName(name);
        }
    }


    public String toString()
    {
        StringBuilder buffer = new StringBuilder(super.toString());
        if (getDetail() != null && getDetail().size() > 0)
        {
            buffer.append("\n").append("   call sites:");
            for (Iterator<Integer> it = getDetail().iterator(); it.hasNext(); )
            {
                buffer.append(" ").append(it.next());
            }
        }
        if (getChildren().size() > 0)
        {
            buffer.append("\n").append("   payload:");
            for (Iterator it = getChildren().iterator(); it.hasNext(); )
            {
                Object entry = it.next();
                buffer.append("\n");
                buffer.append("      ").append(entry);
            }
        }
        return buffer.toString();
    }


    public void accumulate(CallNodeData2 callNodeData)
    {
        super.accumulate(callNodeData);
        // Only another CallNode carries call sites and payloads. For any other kind, just the base
        // totals from super.accumulate apply.
        if (callNodeData instanceof CallNode)
        {
            CallNode otherNode = (CallNode) callNodeData;
            mergeCallSites(otherNode);
            if (otherNode.getChildren().size() > 0)
            {
                // The map is seeded with this node's own entries, so incoming entries with the
                // same description and type merge into the existing ones.
                TreeMap sortedMap = createPayloadMap();
                for (Iterator it = otherNode.getChildren().iterator(); it.hasNext(); )
                {
                    PayloadEntry readOnlyEntry = (PayloadEntry) it.next();
                    PayloadEntry entry = getOrCreatePayload(sortedMap, readOnlyEntry);
                    entry.merge(readOnlyEntry);
                }
                // Replaces the payload list with the map's values, leaving payloads ordered by
                // description and then by type.
                setPayload(new ArrayList(sortedMap.values()));
            }
        }
    }


    /**
     * Looks up by the comparator, so an entry with the same description and type counts as
     * present. Otherwise a fresh entry with the incoming type and descriptor is inserted and
     * returned for the caller to merge into. The incoming entry itself is never put in the map.
     */
    private static PayloadEntry getOrCreatePayload(Map sortedMap, PayloadEntry readOnlyEntry)
    {
        // check if payload exists
        PayloadEntry entry = (PayloadEntry) sortedMap.get(readOnlyEntry);
        if (entry == null)
        {
            entry = new PayloadEntry(readOnlyEntry.getType(), readOnlyEntry.getDescriptor());
            sortedMap.put(entry, entry);
        }
        return entry;
    }


    private TreeMap createPayloadMap()
    {
        Comparator comparator = new PayloadComparator(this);
        TreeMap map = new TreeMap(comparator);
        for (Iterator it = getChildren().iterator(); it.hasNext(); )
        {
            PayloadEntry readOnlyEntry = (PayloadEntry) it.next();
            map.put(readOnlyEntry, readOnlyEntry);
        }
        return map;
    }


    private void mergeCallSites(CallNode otherNode)
    {
        // A null detail on the other node leaves this node's data untouched.
        if (otherNode.getDetail() != null)
        {
            if (data == null)
            {
                data = new CallNodeData();
            }
            if (data.callSites == null)
            {
                data.callSites = new IntArraySet();
            }
            for (Iterator<Integer> it = otherNode.getDetail().iterator(); it.hasNext(); )
                data.callSites.add(it.next());
        }
    }


    /**
     * Stores the given list itself, so later changes to that list show through getChildren.
     */
    public void setPayload(List payloads)
    {
        if (data == null)
        {
            data = new CallNodeData();
        }
        data.payloads = payloads;
    }

}
