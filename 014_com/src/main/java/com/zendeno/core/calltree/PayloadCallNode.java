/*
 * Extends a call tree node with optional payload entries and call-site ids, kept in a lazily
 * created Extras holder so nodes without them carry only a null reference. readNode fills them
 * from the agent stream. When child totals are added or subtracted, onChildAdded and
 * subtractTotals fold the child's payloads into this node through the static merge and combineWith
 * helpers. Those helpers match entries by description and type using a sorted TreeMap. The matched
 * entries are updated in place, and the results are returned as new lists.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.ProbeTypeFlags;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadEntry;
import com.zendeno.agent.probe.payload.SecondaryPayload;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.memory.MutableLong;
import com.zendeno.core.util.collections2.lists.ArrayIntSequence;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.core.util.collections.maps.IntKeyArrayMap;
import com.zendeno.core.util.collections.maps.IntKeyMap;
import com.zendeno.core.util.collections.maps.MapIterator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayloadCallNode extends CallTreeNode
{
    public static class Extras implements Serializable
    {
        public List<NodeEntry> payloads;
        public NodeAnnotation callSites;

        public Extras()
        {
        }

        /**
         * Copies references only, so both holders share the same payload list and call-site
         * sequence.
         */
        public Extras(Extras extras)
        {
            if (extras != null)
            {
                payloads = extras.payloads;
                callSites = extras.callSites;
            }
        }
    }

    /**
     * Placeholder child with id 0 that reports itself as a dummy; createDummyChild returns one of
     * these.
     */
    private static class EmptyNode extends PayloadCallNode
    {
        public EmptyNode()
        {
            super(0, (short) 0);
        }

        @Override
        public boolean isDummy()
        {
            return true;
        }
    }

    private static class PayloadInfoComparator implements Comparator
    {

        /**
         * Orders by description, with null descriptions before non-null ones, then by type. Two
         * entries that tie on both are treated as the same key by the TreeMap in buildSortedMap.
         */
        public int compareInfo(BasePayloadInfo info1, BasePayloadInfo info2)
        {
            int cmp;
            if (info1.getDescription() == null)
            {
                cmp = info2.getDescription() != null ? -1 : 0;
            }
            else if (info2.getDescription() == null)
            {
                cmp = 1;
            }
            else
            {
                cmp = (info1.getDescription().compareTo(info2.getDescription()));
            }

            if (cmp != 0)
            {
                return cmp;
            }
            return Integer.compare(info1.getType(), info2.getType());
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareInfo((BasePayloadInfo) o1, (BasePayloadInfo) o2);
        }
    }

    private Extras extras;

    public PayloadCallNode(long id, short threadId)
    {
        super(id, threadId);
    }

    @Override
    public CallTreeNode createChild(long classId, short methodId)
    {
        return new PayloadCallNode(classId, methodId);
    }

    @Override
    protected CallTreeNode createDummyChild()
    {
        return new EmptyNode();
    }

    /**
     * Adapts the NodeEntry list to a Payload iterator; remove deletes from the node's own payload
     * list.
     */
    @Override
    public Iterator<Payload> getPayloadIterator()
    {
        final List<NodeEntry> payloads = getEntries();
        if (payloads.size() == 0)
        {
            return EMPTY_PAYLOADS;
        }
        final Iterator<NodeEntry> iterator = payloads.iterator();
        return new Iterator()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            public Payload nextPayload()
            {
                return iterator.next();
            }

            @Override
            public void remove()
            {
                iterator.remove();
            }

            @Override
            public Object next()
            {
                return nextPayload();
            }
        };
    }

    @Override
    public int getPayloadCount()
    {
        return getEntries().size();
    }

    /**
     * Sums payload time per type. Each type whose total exceeds this node's value has its entries
     * multiplied by value divided by total. Example: node value 100 and a type totalling 250 give
     * a scale of 0.4, so that type then totals 100. Types at or below the value are left as they
     * are.
     */
    public void scaleToValue(int accountingPeriod)
    {
        List<NodeEntry> payloads = getEntries();
        if (payloads == null || payloads.size() <= 0)
        {
            return;
        }

        IntKeyMap total = new IntKeyArrayMap<>();
        for (NodeEntry payload : payloads)
        {
            MutableLong value = (MutableLong) total.get(payload.getType());
            if (value == null)
            {
                value = new MutableLong(0);
                total.put(payload.getType(), value);
            }
            value.value += payload.getTime(accountingPeriod);
        }

        MapIterator iterator = total.iterator();
        while (iterator.hasNext())
        {
            iterator.advance();
            if (((MutableLong) iterator.value()).value > getValue())
            {
                double scale = getValue() / (double) ((MutableLong) iterator.value()).value;
                for (NodeEntry payload : payloads)
                {
                    if (payload.getType() == iterator.key())
                    {
                        payload.multiplyTime(scale);
                    }
                }
            }
        }
    }

    /**
     * Appends to the existing list, creating the holder and the list on first use.
     */
    public void addPayload(NodeEntry payload)
    {
        if (extras == null)
        {
            extras = new Extras();
        }
        if (extras.payloads == null)
        {
            extras.payloads = new ArrayList<>();
        }
        extras.payloads.add(payload);
    }

    /**
     * Replaces the list reference instead of copying it, so later changes to the list passed in
     * are seen by this node.
     */
    @Override
    public void addEntries(List<NodeEntry> payloads)
    {
        if (extras == null)
        {
            extras = new Extras();
        }
        extras.payloads = payloads;
    }

    private void setCallSites(NodeAnnotation callSites)
    {
        if (extras == null)
        {
            extras = new Extras();
        }
        extras.callSites = callSites;
    }

    /**
     * Shares the source node's payload list and call-site sequence instead of copying them.
     */
    @Override
    public void copyTotals(CallTreeNode ftn)
    {
        super.copyTotals(ftn);
        if (ftn.getEntries() != null)
        {
            addEntries(ftn.getEntries());
        }
        if (ftn.getDetail() != null)
        {
            setCallSites(ftn.getDetail());
        }
    }

    /**
     * The stream order after the base node data is: a probe-type bit mask, then call-site ids each
     * preceded by a true boolean, then immediate payloads, then deferred payloads. Each payload
     * group is terminated by a 0 type byte. The two groups must be read in this order.
     */
    @Override
    public void readNode(AgentDataInput in, AgentCommunication com) throws IOException
    {
        super.readNode(in, com);

        int remainingMask = in.readInt();

        while (in.readBoolean())
        {
            if (extras == null)
            {
                extras = new Extras();
                extras.callSites = new ArrayIntSequence();
            }
            extras.callSites.add(in.readInt());
        }

        ProbeTypeFlags tracker = com.getProbeTracker();

        byte entryType;
        while ((entryType = in.readByte()) != 0)
        {
            NodeEntry payload = NodeEntry.create(entryType);
            payload.read(in, com, Integer.MAX_VALUE);
            addPayload(payload);
            if (remainingMask != 0)
            {
                // Each immediate payload clears its type's bit, so the bits left over are probe
                // types that got no payload.
                remainingMask &= ~tracker.getBit(payload.getType());
            }
        }

        while ((entryType = in.readByte()) != 0)
        {
            NodeEntry payload = NodeEntry.create(entryType);
            payload.read(in, com, Integer.MAX_VALUE);
            // Deferred payloads do not clear mask bits, so their types can still receive a
            // placeholder below.
            payload.setDeferred();
            addPayload(payload);
        }

        addFlagPayloads(remainingMask, tracker);
    }

    /**
     * For each tracker flag still set in the mask, clears it and adds a JUMP_ENTRY payload for the
     * mapped type, skipping type 0. The loop ends early once the mask reaches 0.
     */
    private void addFlagPayloads(int remainingMask, ProbeTypeFlags tracker)
    {
        int[] flags = tracker.getIds();
        for (int i = 0; remainingMask != 0 && i < flags.length; i++)
        {
            int flag = flags[i];
            if ((remainingMask & flag) > 0)
            {
                remainingMask &= ~flag;
                int type = tracker.getId(flag);
                if (type != 0)
                {
                    addPayload(new NodeEntry(type, ProfileNode.JUMP_ENTRY));
                }
            }
        }
    }

    /**
     * Clears the payloads but keeps call sites.
     */
    @Override
    public void reset()
    {
        super.reset();
        if (extras != null)
        {
            extras.payloads = null;
        }
    }

    /**
     * Never returns null: a node without payloads yields an empty immutable list.
     */
    @Override
    public List<NodeEntry> getEntries()
    {
        List<NodeEntry> payloads = extras == null ? null : extras.payloads;
        return payloads == null ? Collections.<NodeEntry>emptyList() : payloads;
    }

    @Override
    public NodeAnnotation getDetail()
    {
        return extras == null ? null : extras.callSites;
    }

    /**
     * Appends the child's call sites and merges its payloads into a new list. Because getEntries
     * is never null, merge always takes its matching path here, and this node's existing entries
     * are updated in place.
     */
    @Override
    public void onChildAdded(CallTreeNode child)
    {
        if (child instanceof PayloadCallNode)
        {
            PayloadCallNode ftn = (PayloadCallNode) child;
            mergeExtras(ftn);
            if (ftn.getEntries().size() > 0)
            {
                addEntries(merge(getEntries(), ftn.getEntries()));
            }
        }
    }

    /**
     * Subtracts the child's payload entries from matching entries of this node; its call sites are
     * appended as in onChildAdded.
     */
    @Override
    public void subtractTotals(CallTreeNode child)
    {
        super.subtractTotals(child);
        if (child instanceof PayloadCallNode)
        {
            PayloadCallNode ftn = (PayloadCallNode) child;
            mergeExtras(ftn);
            if (ftn.getEntries().size() > 0)
            {
                addEntries(combineWith(getEntries(), ftn.getEntries()));
            }
        }
    }

    /**
     * Appends the child's call sites with addAll, so an id present in both nodes appears twice.
     */
    private void mergeExtras(PayloadCallNode ftn)
    {
        if (ftn.getDetail() != null)
        {
            if (extras == null)
            {
                extras = new Extras();
            }
            if (extras.callSites == null)
            {
                extras.callSites = new ArrayIntSequence();
            }
            extras.callSites.addAll(ftn.getDetail());
        }
    }

    @Override
    public void addTotals(CallTreeNode child)
    {
        super.addTotals(child);
        onChildAdded(child);
    }

    @Override
    protected String describeMethod(MethodInfo2 mi, int indent)
    {
        StringBuilder sb = new StringBuilder(super.describeMethod(mi, indent));
        appendDetails(sb, indent);
        return sb.toString();
    }

    /**
     * Call sites go on the method line. Each payload goes on its own line three spaces deeper, and
     * its secondary payloads six spaces deeper.
     */
    private void appendDetails(StringBuilder sb, int indent)
    {
        if (getDetail() != null && getDetail().size() > 0)
        {
            sb.append(" (call sites:");
            for (int j = 0; j < getDetail().size(); j++)
            {
                sb.append(" ").append(getDetail().get(j));
            }
            sb.append(")");
        }
        if (getEntries() != null && getEntries().size() > 0)
        {
            for (NodeEntry payload : getEntries())
            {
                appendIndent(sb, indent + 3);
                sb.append(payload);
                if (payload.getSecondaryPayloads() != null)
                {
                    for (SecondaryPayload p2 : payload.getSecondaryPayloads())
                    {
                        appendIndent(sb, indent + 6);
                        sb.append(p2);
                    }
                }
            }
        }
    }

    private static void appendIndent(StringBuilder sb, int indent)
    {
        sb.append("\n");
        for (int i = 0; i < indent; i++)
        {
            sb.append(" ");
        }
    }

    /**
     * @param oldPayloads old payload entries
     * @param newPayloads new payload entries
     * @return A sorted list of the payload entries in the two collections merged.
     */
    public static <T extends PayloadEntry> List<T> merge(Collection<? extends T> oldPayloads, Collection<? extends T> newPayloads)
    {
        // With no old entries, each new entry is copied into a fresh empty entry so the result
        // never aliases newPayloads; these copies keep the input order.
        if (oldPayloads == null)
        {
            List result = new ArrayList(newPayloads.size());
            for (PayloadEntry source : newPayloads)
            {
                PayloadEntry target = source.createEmpty();
                target.add(source);
                result.add(target);
            }
            return result;
        }

        // If oldPayloads holds two entries with the same description and type, only the later one
        // survives in the map.
        Map<T, T> infoToPayload = buildSortedMap(oldPayloads);
        for (T newPayload : newPayloads)
        {
            // A new entry with no match gets an empty copy, which is inserted into the map and
            // then has the new entry added to it.
            PayloadEntry oldPayload = getOrCreate(infoToPayload, newPayload);
            oldPayload.add(newPayload);
        }

        return new ArrayList<>(infoToPayload.values());
    }

    /**
     * @param oldPayloads old payload entries
     * @param newPayloads new payload entries
     * @return oldPayloads - newPayloads
     */
    public static <T extends PayloadEntry> List<T> combineWith(Collection<? extends T> oldPayloads, Collection<? extends T> newPayloads)
    {
        // A null old collection gives null. New entries with no matching old entry are ignored.
        if (oldPayloads == null)
        {
            return null;
        }
        Map<T, T> infoToPayload = buildSortedMap(oldPayloads);
        for (PayloadEntry newPayload : newPayloads)
        {
            PayloadEntry oldPayload = infoToPayload.get(newPayload);
            if (oldPayload != null)
            {
                // The old entry object itself is reduced, so the caller's original list sees the
                // change too.
                oldPayload.subtract(newPayload);
            }
        }
        return new ArrayList<>(infoToPayload.values());
    }

    /**
     * Inserts an empty entry of the same kind as both key and value, so later lookups with an
     * equal description and type find it.
     */
    private static <T extends PayloadEntry> T getOrCreate(Map<T, T> infoToPayload, T info)
    {
        PayloadEntry entry = infoToPayload.get(info);
        if (entry == null)
        {
            entry = info.createEmpty();
            infoToPayload.put((T) entry, (T) entry);
        }
        return (T) entry;
    }

    private static <T extends PayloadEntry> TreeMap<T, T> buildSortedMap(Collection<? extends T> oldPayloads)
    {
        TreeMap<T, T> infoToPayload = new TreeMap<T, T>(new PayloadInfoComparator());
        for (PayloadEntry payload : oldPayloads)
        {
            infoToPayload.put((T) payload, (T) payload);
        }
        return infoToPayload;
    }
}
