/*
 * Extends the base call tree node with per-node details held in a NodeDetails that is created on
 * first use: a list of payload entries and a set of call site ids, with a flag that keeps
 * clearCallSites from removing them. readFields reads the base fields, then call sites, then
 * regular payloads, then deferred payloads. It finally adds empty payloads for probe packet types
 * whose mask bits are still set. When nodes are merged, absorbed or subtracted, call sites are
 * unioned and payloads are combined through a TreeMap keyed by description and type. The overrides
 * that return CallTreeNode narrow the base types so callers avoid casts.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeRemover;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfo;
import com.zendeno.agent.probe.payload.SecondaryPayload;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.engine.counters.EventCounter;
import com.zendeno.core.util.collections.ints.IntervalArray;
import com.zendeno.core.util.collections.ints.Intervals;
import com.zendeno.core.util.collections.maps.ChannelRegistry;
import com.zendeno.core.util.collections.maps.IntKeyedStore;
import com.zendeno.core.util.collections.maps.IntMapIterator;
import com.zendeno.core.util.collections.sets.ResultSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Call tree node that additionally holds payloads and call sites.
 */
public class CallTreeNode extends CallTreeNode2
{
    private final static int EMPTY_MARKER = 1056964607;

    /* flag bit in call site ids read from the agent; marks the call sites as fixed
     */
    private static final int DEFERRED_FLAG = 0x40000000;

    // clears the flag bits of a call site id
    private static final int CALL_SITE_MASK = 1056964607;

    private static final int LOW_24_BITS_MASK = 16777215;

    public static boolean isEmptyMarker(int typeId)
    {
        // Since EMPTY_MARKER equals CALL_SITE_MASK, this holds exactly when every bit of the mask
        // is also set in typeId; bits outside the mask are ignored.
        return (typeId & CALL_SITE_MASK) == EMPTY_MARKER;
    }

    public static int low24Bits(int typeId)
    {
        // Masking with 16777215 keeps bits 0 to 23, so 0x12345678 yields 0x345678.
        return typeId & LOW_24_BITS_MASK;
    }

    /**
     * Null until the first call site or payload is stored, so readers go through getEntries,
     * getAggregate or isOpaque, which turn null into an empty list, null or false.
     */
    protected NodeDetails nodeDetails; // where the call sites/payloads are stored

    /**
     * Holds the payloads and call sites of a node.
     */
    public static class NodeDetails implements Serializable
    {
        public List<PayloadEntry> payloads; // payloads
        public Intervals callSites; // call sites
        public boolean callSitesFixed; // call sites are not removed by clearCallSites()

        public NodeDetails()
        {}

        /**
         * Shares the prototype's payload list and call site intervals by reference instead of
         * copying them, so later changes through one object show in the other; a null prototype
         * gives empty details.
         */
        public NodeDetails(NodeDetails prototype)
        {
            if (prototype != null)
            {
                payloads = prototype.payloads;
                callSites = prototype.callSites;
                callSitesFixed = prototype.callSitesFixed;
            }
        }
    }

    public CallTreeNode(long nameId, short tLineNum)
    {
        super(nameId, tLineNum);
    }

    @Override
    public CallTreeNode2 createNode(long uid, short lineNum)
    {
        return new CallTreeNode(uid, lineNum);
    }

    @Override
    protected CallTreeNode2 newTerminalNode()
    {
        return new SentinelNode();
    }

    public CallTreeNode getParentNode() // convenience typecast
    {
        CallTreeNode2 owner = this.getParent();
        // Returns null when the parent is not a CallTreeNode, which includes having no parent at
        // all.
        return owner instanceof CallTreeNode ? (CallTreeNode)owner : null;
    }

    public CallTreeNode addChildNode(CallTreeNode2 refNode, boolean cumulativeSiblingTime, CallTreeNode2.NodeFactory nbf)
    {
        return (CallTreeNode) super.addChild(refNode, cumulativeSiblingTime, nbf);
    }

    public CallTreeNode findChildNode(ObjectLocation objLoc, CallTreeNode2.NodeFactory nbf)
    {
        return (CallTreeNode) super.findOrAddChild(objLoc, nbf);
    }

    @Override
    public CallTreeNode2 findOrAddChild(ObjectLocation objLoc, CallTreeNode2.NodeFactory nbf)
    {
        // Routes through findChildNode, which calls the base implementation directly, so this
        // override and the cast wrapper do not recurse into each other.
        return findChildNode(objLoc, nbf);
    }

    @Override
    public CallTreeNode2 addChild(CallTreeNode2 refNode, boolean cumulativeSiblingTime, CallTreeNode2.NodeFactory nbf)
    {
        return addChildNode(refNode, cumulativeSiblingTime, nbf);
    }

    public void addCallSite(int callSite)
    {
        if (nodeDetails == null) nodeDetails = new NodeDetails();
        // A freshly created set needs no lookup; an existing one is checked first so each call
        // site id is stored at most once.
        if (nodeDetails.callSites == null)
            nodeDetails.callSites = new IntervalArray();
        else if (nodeDetails.callSites.contains(callSite))
            return; // call site already registered
        nodeDetails.callSites.add(callSite);
    }

    public void clearCallSites()
    {
        // Only the call site set is dropped; the NodeDetails object and its payloads stay.
        if (nodeDetails != null && !nodeDetails.callSitesFixed) nodeDetails.callSites = null;
    }

    @Override
    public Iterator<? extends CallTreeNode> childIterator()
    {
        return (Iterator<? extends CallTreeNode>) super.childIterator();
    }

    @Override
    public Iterator<Payload> getPayloadIterator()
    { // note: upcasts PayloadEntry to Payload
        List<PayloadEntry> entries = this.getEntries();

        // Returns the shared empty iterator when there are no payloads instead of wrapping an
        // empty list.
        if (entries.size() == 0)
            return CallTreeNode2.EMPTY_PAYLOADS;

        final Iterator<PayloadEntry> _uplevelIter = entries.iterator();

        Iterator<Payload> _entryIter = new Iterator<>()
        {
            @Override
            public boolean hasNext()  { return _uplevelIter.hasNext(); }

            public Payload nextPayload()            { return _uplevelIter.next(); }

            // Removal goes to the node's own payload list, so it changes the node.
            @Override
            public void remove()                    { _uplevelIter.remove(); }

            @Override
            public Payload next() {
                return nextPayload();
            }
        };

        return _entryIter;
    }

    @Override
    public int getPayloadCount() // retrieves the payload count, if any present
    {
        return this.getEntries().size();
    }

    /**
     * Caps the summed time of each payload type at this node's value by scaling every entry of an
     * over-budget type by the same factor; types within budget are untouched.
     */
    public void normalizeTimes(int snapshotCount)
    {
        List<PayloadEntry> entries = this.getEntries();

        if (entries == null || entries.size() <= 0)
            return;

        ChannelRegistry<EventCounter> lookup = new IntKeyedStore<>();

        // sum up the time for each payload type
        //
        for (Iterator<PayloadEntry> iter = entries.iterator(); iter.hasNext();)
        {
            PayloadEntry entry = iter.next();

            int type = entry.getType();

            EventCounter payTimes = lookup.get(type);

            if (payTimes == null)
            {
                payTimes = new EventCounter(0L);
                lookup.put(type, payTimes);
            }

            // Sums per type first, because the cap applies to the total of a type, not to single
            // entries.
            payTimes.value += entry.getTime(snapshotCount);
        }

        IntMapIterator iter = lookup.iterator();

        // scale down the payloads of a type whose summed time exceeds the value of the node
        //
        while (iter.hasNext())
        {
            iter.advance();

            if (((EventCounter) iter.value()).value > this.getValue())
            {
                // Example: node value 100 and two entries of one type with times 80 and 70 give a
                // sum of 150 and a factor of about 0.667, so the entries become about 53.3 and
                // 46.7.
                double normFactor = (double) this.getValue() / ((EventCounter) iter.value()).value;

                for (Iterator<PayloadEntry> iterEntries = entries.iterator(); iterEntries.hasNext();)
                {
                    PayloadEntry entry = iterEntries.next();

                    if (entry.getType() == iter.key()) {
                        entry.multiplyTime(normFactor);
                    }
                }
            }
        }
    }

    /**
     * Adds a payload.
     * @param entry
     */
    public void addPayload(PayloadEntry entry)
    {
        if (nodeDetails == null)
            nodeDetails = new NodeDetails();
        if (nodeDetails.payloads == null)
            nodeDetails.payloads = new ArrayList<PayloadEntry>();

        // Appends without looking for an equal payload; entries are combined by description and
        // type only in unionPayloads and sumPayloads.
        nodeDetails.payloads.add(entry);
    }

    @Override
    public void addEntries(List<PayloadEntry> entries) // replaces the payload list with the given one
    {
        if (nodeDetails == null)
            nodeDetails = new NodeDetails();

        // Stores the given list itself, so later changes to that list also change this node's
        // payloads.
        nodeDetails.payloads = entries;
    }

    private void setCallSites(Intervals callSites, boolean opaque) {
        if (nodeDetails == null)
            nodeDetails = new NodeDetails();

        nodeDetails.callSites = callSites;
        // Replaces both the call sites and the fixed flag; existing call sites are not merged.
        nodeDetails.callSitesFixed = opaque;
    }

    /**
     * Copies counts, payloads and call sites of the specified node into this node.
     */
    @Override
    public void copyCounts(CallTreeNode2 _arg)
    {
        // Payloads and call sites are taken over by reference from the source node through
        // addEntries and setCallSites.
        super.copyCounts(_arg);

        if (_arg.getEntries() != null)
            this.addEntries(_arg.getEntries());

        if (_arg.getAggregate() != null) {
            this.setCallSites(_arg.getAggregate(), _arg.isOpaque());
        }
    }

    @Override
    public void readFields(AgentEvent in, ClientBase context) throws IOException
    {
        super.readFields(in, context);

        // Bit mask read before the call sites; each bit still set after the regular payloads makes
        // addProbePayloads add an empty payload for the matching packet type.
        int announcedEmpty = in.readInt();
        boolean isOpaque = false;

        VisitedSet callSites = null;

        // Call site ids arrive one per true flag, and the list ends at the first false.
        while (in.readBoolean())
        {
            int locID = in.readInt();

            // One flagged id is enough to mark all call sites of this node as fixed; the flag bits
            // are masked off before the id is used.
            if ((locID & DEFERRED_FLAG) != 0)
            {
                isOpaque = true;
                locID &= CALL_SITE_MASK;
            }

            // Ids matching the empty marker are skipped and not stored.
            if (!isEmptyMarker(locID))
            {
                if (callSites == null) callSites = new ResultSet();
                callSites.add(locID);
            }
        }

        if (callSites != null)
        {
            if (nodeDetails == null) nodeDetails = new NodeDetails();
            nodeDetails.callSites = new IntervalArray(callSites);
        }

        // The flag is only stored when details exist, so a node with no call sites and no earlier
        // details keeps no fixed flag.
        if (nodeDetails != null) nodeDetails.callSitesFixed = isOpaque;

        ProbeRemover probePackets = context.getProbeRemover();

        int pType;

        // Regular payloads come as a type byte followed by the payload body, and the list ends at
        // a zero type byte.
        while ((pType = in.readByte()) != 0)
        {
            // createPayload picks the entry class from the type byte, so the body read that
            // follows depends on it.
            PayloadEntry pEntry = PayloadEntry.createPayload(pType); // note: could be secondary payload

            pEntry.read(in, context, Integer.MAX_VALUE);
            // Each payload that arrives clears the mask bits of its type, so no empty payload is
            // added for that type later.
            this.addPayload(pEntry);

            // remove associated empty packet marker
            //
            if (announcedEmpty != 0)
                announcedEmpty &= ~probePackets.getTypeMask(pEntry.getType());
        }

        // A second zero-terminated list carries deferred payloads; these are marked deferred and
        // clear no mask bits.
        while ((pType = in.readByte()) != 0) // deferred payloads
        {
            PayloadEntry pEntry = PayloadEntry.createPayload(pType);

            pEntry.read(in, context, Integer.MAX_VALUE);
            pEntry.setDeferred();
            this.addPayload(pEntry);
        }

        // Runs last so that only the types still set in the mask after the regular payloads
        // receive an empty payload.
        this.addProbePayloads(announcedEmpty, probePackets);
    }

    private void addProbePayloads(int announcedEmpty, ProbeRemover probePackets)
    {
        int[] packetTypes = probePackets.getPacketTypes();
        // The loop stops as soon as the mask is zero. Example: mask 0b0110 with packet types
        // 0b0010, 0b0100 and 0b1000 adds payloads for the first two and then stops.
        for (int i = 0; announcedEmpty != 0 && i < packetTypes.length; i++)
        {
            int currPType = packetTypes[i];

            if ((announcedEmpty & currPType) != 0)
            {
                announcedEmpty &= ~currPType;

                int probeID = probePackets.getProbeId(currPType);

                // A packet type with probe id 0 has its bit cleared but gets no payload.
                if (probeID != 0)
                    this.addPayload(new PayloadEntry(probeID, Probe2.EMPTY)); // empty payload for the probe
            }
        }
    }

    @Override
    public void reset()
    {
        super.reset();

        // Only the payloads are dropped; call sites and their fixed flag survive a reset.
        if (nodeDetails != null)
            nodeDetails.payloads = null; // dispose payload data
    }

    @Override
    public List<PayloadEntry> getEntries()
    {
        // Never returns null: missing details or a missing list both give an empty immutable list.
        return (Objects.requireNonNullElse(nodeDetails == null ? null : (List<PayloadEntry>)nodeDetails.payloads,
            Collections.<PayloadEntry>emptyList()));
    }

    @Override
    public Intervals getAggregate() {
        return (nodeDetails == null) ? null : nodeDetails.callSites;
    }

    @Override
    public boolean isOpaque() {
        return nodeDetails != null && nodeDetails.callSitesFixed;
    }

    @Override
    public void onChildRemoved(CallTreeNode2 absorbedNode)
    {
        if (absorbedNode instanceof CallTreeNode)
        {
            CallTreeNode absorbed = (CallTreeNode) absorbedNode; // convenience typecast
            this.mergeCallSites(absorbed);

            // Merges the absorbed node's call sites, then folds its payloads into this node's,
            // matching entries by description and type.
            if (absorbed.getEntries().size() > 0)
                this.addEntries(unionPayloads(this.getEntries(), absorbed.getEntries()));
        }
    }

    @Override
    public void subtractNode(CallTreeNode2 subNode)
    {
        super.subtractNode(subNode);

        if (subNode instanceof CallTreeNode)
        {
            CallTreeNode _node = (CallTreeNode) subNode; // convenience typecast

            // Call sites are unioned here, not subtracted, while payloads that have a match are
            // subtracted from this node's entries.
            this.mergeCallSites(_node);

            if (_node.getEntries().size() > 0)
                this.addEntries(sumPayloads(this.getEntries(), _node.getEntries()));
        }
    }

    private void mergeCallSites(CallTreeNode target)
    {
        if (target.getAggregate() == null)
            return; // no call sites found

        if (nodeDetails == null) nodeDetails = new NodeDetails();

        // Copies the other node's call sites when this node has none; otherwise it builds the
        // union through a ResultSet.
        if (nodeDetails.callSites == null)
            nodeDetails.callSites = new IntervalArray(target.getAggregate());

        else // merge call sites
        {
            VisitedSet callSites = new ResultSet(nodeDetails.callSites);
            callSites.addAll(target.getAggregate());
            nodeDetails.callSites = new IntervalArray(callSites);
        }

        // The fixed flag is sticky: once either side is fixed, the merged set is fixed.
        nodeDetails.callSitesFixed = nodeDetails.callSitesFixed || target.isOpaque();
    }

    @Override
    public void merge(CallTreeNode2 absorbedNode)
    {
        super.merge(absorbedNode);
        // After the base merge, the absorbed node's call sites and payloads are combined into this
        // one the same way as for a removed child.
        this.onChildRemoved(absorbedNode);
    }

    private static void appendNewline(StringBuilder sBuff, int currPos)
    {
        sBuff.append("\n");
        sBuff.append(" ".repeat(currPos));
    }

    private void appendDetails(StringBuilder sBuff, int currPos)
    {
        // Call sites go on the node's own line; each payload starts a new line indented three more
        // spaces, and each of its secondary payloads six more.
        if (this.getAggregate() != null && this.getAggregate().size() > 0)
        {
            sBuff.append(" (call sites:");
            for (int i=0; i < this.getAggregate().size(); i++)
                sBuff.append(" ").append(this.getAggregate().get(i));
            sBuff.append(")");
        }

        if (getEntries() != null && getEntries().size() > 0)
        {
            for (Iterator<PayloadEntry> payIter = getEntries().iterator(); payIter.hasNext();)
            {
                PayloadEntry entry = payIter.next();

                appendNewline(sBuff, currPos+3);
                sBuff.append(entry);

                if (entry.getSecondaryPayloads() != null)
                {
                    for (Iterator<? extends SecondaryPayload> secIter = entry.getSecondaryPayloads().iterator();
                         secIter.hasNext();)
                    {
                        SecondaryPayload secEntry = secIter.next();

                        appendNewline(sBuff, currPos+6);
                        sBuff.append(secEntry);
                    }
                }
            }
        }
    }

    @Override
    protected String describeNode(MethodDescriptor2 vmc, int nestLvl)
    {
        StringBuilder sBuff = new StringBuilder(super.describeNode(vmc, nestLvl));

        this.appendDetails(sBuff, nestLvl);

        return sBuff.toString();
    }

    private static class SentinelNode extends CallTreeNode
    {
        public SentinelNode()
        {
            super(0,(short)0);
        }

        @Override
        public boolean isTerminal()
        {
            return true;
        }

        @Override
        public CallTreeNode2 findOrAddChild(ObjectLocation objLoc, CallTreeNode2.NodeFactory nbf)
        {
            return super.findChildNode(objLoc, nbf);
        }

        @Override
        public CallTreeNode2 addChild(CallTreeNode2 refNode, boolean cumulativeSiblingTime, CallTreeNode2.NodeFactory nbf)
        {
            return super.addChildNode(refNode, cumulativeSiblingTime, nbf);
        }
    }

    /**
     * Orders payloads by description (null first), then by type.
     */
    private static class PayloadInfoComparator implements Comparator
    {
        public int compareInfos(BasePayloadInfo _m, BasePayloadInfo _n)
        {
            int result; // sort avoiding null pointers

            // A null description sorts before any non-null one; two null descriptions tie and fall
            // through to the type.
            if (_m.getDescription() == null)
                result = _n.getDescription() != null ? -1 : 0;
            else if (_n.getDescription() == null)
                result = 1;
            else
                result = _m.getDescription().compareTo(_n.getDescription());

            // Equal descriptions are ordered by type, so a TreeMap with this comparator treats
            // payloads with the same description and type as one key.
            if (result != 0) return result;

            else return Integer.compare(_m.getType(), _n.getType());
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareInfos((BasePayloadInfo)o1, (BasePayloadInfo)o2);
        }
    }

    /**
     * Adds the payloads of the second collection to the matching payloads of the first one; payloads without a
     * match are added as new entries. If the first collection is null, copies of the second one are returned.
     * @param m
     * @param n
     * @return
     */
    public static <T extends PayloadInfo>
    List<T> unionPayloads(Collection<? extends T> m, Collection<? extends T> n)
    {
        // With no first collection, each entry of n is added into a fresh empty copy, so the
        // result shares no entry objects with n.
        if (m == null) {
            List<T> newP = new ArrayList<T>(n.size());

            for (T entry: n) {
                @SuppressWarnings("unchecked") T nEntry = (T)entry.createEmptyCopy();
                nEntry.add(entry);
                newP.add(nEntry);
            }

            return newP;

        } else {
            // The entries of m become the map values and are added into in place, so m's own
            // payload objects change; if m holds two entries equal under the comparator, only the
            // later one remains.
            TreeMap<T, T> accuP = toSortedMap(m);

            for (T entry: n)
                getOrCreate(accuP, entry).add(entry);

            // The result is ordered by description and type, not by input order.
            return new ArrayList<T>(accuP.values());
        }
    }

    /**
     * Subtracts the payloads of the second collection from the matching payloads of the first one.
     * @param m
     * @param n
     * @return
     */
    public static <T extends PayloadInfo>
    List<T> sumPayloads(Collection<? extends T> m, Collection<? extends T> n)
    {
        // A null first collection yields null rather than negated copies of n.
        if (m == null) return null;
        else {
            TreeMap<T, T> subP = toSortedMap(m);

            for (T entry: n) {
                T match = subP.get(entry);
                // Entries of n without a match in m are ignored.
                if (match != null)
                    match.subtract(entry);
            }

            return new ArrayList<T>(subP.values());
        }
    }

    private static <T extends PayloadInfo>
    T getOrCreate(Map<T, T> map, T entry)
    {
        T compound = map.get(entry);

        if (compound == null) {
            // New entries are empty copies keyed by themselves, so later entries of n with the
            // same description and type add into the same object.
            compound = (T)entry.createEmptyCopy();
            map.put(compound, compound);
        }

        return compound;
    }

    private static <T extends PayloadInfo>
    TreeMap<T, T> toSortedMap(Collection<? extends T> m)
    {
        TreeMap<T, T> accSet = new TreeMap(new PayloadInfoComparator());

        for (T entry: m)
            accSet.put(entry, entry);

        return accSet;
    }

}
