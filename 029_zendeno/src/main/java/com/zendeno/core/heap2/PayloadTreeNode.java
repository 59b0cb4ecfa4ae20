/*
 * A call-tree node that carries profiling payloads and call-site ids in a NodeState created on
 * demand and stored in extra. When reading from the agent, readNodeFields parses the call sites
 * with a deferred bit, then a regular and a deferred payload list, each ending in a zero byte. It
 * then adds default payloads for probes in the bitmap that got no payload. addTotals,
 * subtractTotals and copyTotalsFrom combine call sites and payload lists through set union and
 * PayloadMerger. writeTo and readBody persist only the payloads, behind a presence flag, while
 * child creation and copying return nodes of this type.
 */
package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadMerger;
import com.zendeno.agent.probe.payload.SecondaryPayload;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.engine.ReadContext;
import com.welneria.framework.classfile.MutableLong;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PayloadTreeNode extends CallTreeNode2 {
    /**
     * Holds a NodeState or null. Null means no call sites, no payloads and no deferred flag.
     */
    protected Object extra;
    private static final int MARKER_VALUE = 0x3EFFFFFF;
    /**
     * The bit tested on each call-site id in readNodeFields, which uses the same value as a
     * literal.
     */
    private static final int FLAG_DEFERRED = 0x40000000;
    private static final int MARKER_VALUE_ALT = 0x3EFFFFFF;
    /**
     * maskAddress keeps the low 24 bits, for example 0x12345678 becomes 0x345678.
     */
    private static final int ADDRESS_MASK = 0xFFFFFF;

    public static int maskAddress(int address) {
        return address & ADDRESS_MASK;
    }

    /**
     * With add false this returns null when no state is stored yet, so read-only callers must
     * check for null; with add true the state is created on first use.
     */
    private NodeState getOrCreateState(boolean add) {
        if (this.extra == null && add) {
            this.extra = new NodeState();
        }
        return (NodeState) this.extra;
    }

    public PayloadTreeNode(long id, short kind) {
        super(id, kind);
    }

    @Override
    public CallTreeNode2 create(long id, short kind) {
        return new PayloadTreeNode(id, kind);
    }

    @Override
    protected CallTreeNode2 createRootNode() {
        return new RootPayloadTreeNode();
    }

    @Override
    protected int getNodeType() {
        return 1;
    }

    @Override
    public void writeTo(AgentDataOutput agentDataOutput) throws IOException {
        super.writeTo(agentDataOutput);
        NodeState nodeState = this.getOrCreateState(false);
        if (nodeState != null) {
            agentDataOutput.writeBoolean(true);
            nodeState.write(agentDataOutput);
        } else {
            agentDataOutput.writeBoolean(false);
        }
    }

    @Override
    protected void readBody(DataReader dataReader, ReadContext readContext, NodeRegistry dataPool, int version) throws IOException {
        super.readBody(dataReader, readContext, dataPool, version);
        if (dataReader.readBoolean()) {
            NodeState nodeState = new NodeState();
            nodeState.read(dataReader, dataPool, version);
            this.extra = nodeState;
        }
    }

    /**
     * Returns null when the parent is missing or is not a PayloadTreeNode.
     */
    public PayloadTreeNode getPayloadTreeParent() {
        CallTreeNode2 genericTreeParent = super.getParent();
        return (genericTreeParent instanceof PayloadTreeNode) ? ((PayloadTreeNode) genericTreeParent) : null;
    }

    public PayloadTreeNode mergePayloadChild(CallTreeNode2 genericTree, boolean flag, NodeFactory factory) {
        return (PayloadTreeNode) super.copyNode(genericTree, flag, factory);
    }

    public PayloadTreeNode getOrCreatePayloadChild(FrameLocation location, NodeFactory factory) {
        return (PayloadTreeNode) super.getOrAddChild(location, factory);
    }

    /**
     * Adds a call site only if it is not already present, using a linear contains check; the first
     * call creates the list.
     */
    public void addCallSite(int site) {
        NodeState nodeState = this.getOrCreateState(true);
        if (nodeState.callSites == null) {
            nodeState.callSites = new IntArrayList();
        } else if (nodeState.callSites.contains(site)) {
            return;
        }
        nodeState.callSites.add(site);
    }

    /**
     * Call sites of a node flagged as deferred are kept; otherwise they are dropped.
     */
    public void clearCallSites() {
        NodeState nodeState = this.getOrCreateState(false);
        if (nodeState != null && !nodeState.deferredFlag) {
            nodeState.callSites = null;
        }
    }

    @Override
    public Iterator<? extends PayloadTreeNode> childIterator() {
        return (Iterator<? extends PayloadTreeNode>) super.childIterator();
    }

    @Override
    public Iterator<Payload> getPayloadIterator() {
        List<DeferrablePayloadInfo> payloadList = this.getPayloadList();
        if (payloadList.isEmpty()) {
            return EMPTY_PAYLOAD_ITERATOR;
        }
        Iterator<DeferrablePayloadInfo> iterator = payloadList.iterator();
        return new Iterator<Payload>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Payload nextPayload() {
                return new PayloadAdapter((BasePayloadInfo) iterator.next());
            }

            @Override
            public void remove() {
                iterator.remove();
            }

            @Override
            public Payload next() {
                return nextPayload();
            }
        };
    }

    @Override
    public int getPayloadCount() {
        return this.getPayloadList().size();
    }

    /**
     * Sums getTime(n) for each payload type. For any type whose total exceeds this node's value,
     * it scales every payload of that type by value divided by total. For example, with value 100
     * and type-3 times 80 and 120, the total is 200, the factor is 0.5, and the times become 40
     * and 60. Types whose total is at or below the value are left unchanged.
     */
    public void scaleTimes(int n) {
        List<DeferrablePayloadInfo> payloadList = this.getPayloadList();
        if (payloadList == null || payloadList.isEmpty()) {
            return;
        }
        Int2ObjectOpenHashMap<MutableLong> intHashMap = new Int2ObjectOpenHashMap<MutableLong>();
        for (DeferrablePayloadInfo deferrablePayloadInfo : payloadList) {
            MutableLong total = intHashMap.get(deferrablePayloadInfo.getType());
            if (total == null) {
                total = new MutableLong(0L);
                intHashMap.put(deferrablePayloadInfo.getType(), total);
            }
            total.value += deferrablePayloadInfo.getTime(n);
        }
        Iterator indexIterator = intHashMap.int2ObjectEntrySet().iterator();
        while (indexIterator.hasNext()) {
            Int2ObjectMap.Entry entry = (Int2ObjectMap.Entry) indexIterator.next();
            if (((MutableLong) entry.getValue()).value > this.getValue()) {
                double d = this.getValue() / (double) ((MutableLong) entry.getValue()).value;
                for (DeferrablePayloadInfo deferrablePayloadInfo : payloadList) {
                    if (deferrablePayloadInfo.getType() != entry.getKey()) continue;
                    deferrablePayloadInfo.multiplyTime(d);
                }
            }
        }
    }

    /**
     * Appends without checking for duplicates, creating the list if needed.
     */
    public void addPayload(DeferrablePayloadInfo deferrablePayloadInfo) {
        NodeState nodeState = this.getOrCreateState(true);
        if (nodeState.payloads == null) {
            nodeState.payloads = new ArrayList<DeferrablePayloadInfo>();
        }
        nodeState.payloads.add(deferrablePayloadInfo);
    }

    @Override
    public void setPayloadList(List<DeferrablePayloadInfo> list) {
        this.getOrCreateState(true).payloads = list;
    }

    /**
     * Replaces both the call sites and the deferred flag in one step.
     */
    private void setCallSites(IntCollection intCollection, boolean deferred) {
        NodeState nodeState = this.getOrCreateState(true);
        nodeState.callSites = intCollection;
        nodeState.deferredFlag = deferred;
    }

    @Override
    public void copyTotalsFrom(CallTreeNode2 genericTree) {
        super.copyTotalsFrom(genericTree);
        if (genericTree.getPayloadList() != null) {
            this.setPayloadList(genericTree.getPayloadList());
        }
        if (genericTree.getSnapshotCall() != null) {
            this.setCallSites(genericTree.getSnapshotCall(), genericTree.isSpecialNode());
        }
    }

    @Override
    public void readNodeFields(DataReader dataReader, BaseConnection baseConnection) throws IOException {
        super.readNodeFields(dataReader, baseConnection);
        int bitmap = dataReader.readInt();
        IntSet callSiteSet = null;
        boolean deferred = false;
        while (dataReader.readBoolean()) {
            int n = dataReader.readInt();
            // If any id carries the deferred bit, the whole node is flagged as deferred, and the
            // id is masked before the marker test.
            if ((n & 0x40000000) != 0) {
                deferred = true;
                n &= 0x3EFFFFFF;
            }
            // marker entries are not call sites
            if (PayloadTreeNode.isMarker(n)) continue;
            // The hash set removes duplicate ids, so the resulting list follows the set's
            // iteration order, not the stream order.
            if (callSiteSet == null) {
                callSiteSet = new IntOpenHashSet();
            }
            callSiteSet.add(n);
        }
        if (callSiteSet != null) {
            NodeState nodeState = this.getOrCreateState(true);
            nodeState.callSites = new IntArrayList(callSiteSet);
        }
        // The flag is stored only when a NodeState exists at this point, either from the call
        // sites just read or from earlier.
        NodeState nodeState = this.getOrCreateState(false);
        if (nodeState != null) {
            nodeState.deferredFlag = deferred;
        }
        ProbeBitmap probeBitmap = baseConnection.getProbeBitmap();

        // Read regular payloads
        byte classMarker;
        while ((classMarker = dataReader.readByte()) != 0) {
            DeferrablePayloadInfo payload = DeferrablePayloadInfo.create(classMarker);
            payload.readFields(dataReader, baseConnection, Integer.MAX_VALUE, true);
            this.addPayload(payload);
            // Each regular payload clears its probe's bit, so only probes with no payload here
            // remain set.
            if (bitmap != 0) {
                bitmap &= ~probeBitmap.bitForProbe(payload.getType());
            }
        }

        // Read deferred payloads
        while ((classMarker = dataReader.readByte()) != 0) {
            DeferrablePayloadInfo payload = DeferrablePayloadInfo.create(classMarker);
            payload.readFields(dataReader, baseConnection, Integer.MAX_VALUE, true);
            // Deferred payloads are marked as deferred and do not clear bits in the bitmap.
            payload.setDeferred();
            this.addPayload(payload);
        }

        this.addMissingProbePayloads(bitmap, probeBitmap);
    }

    /**
     * Walks the registered probe ids as bit values. For each bit still set, it adds a default
     * payload for probeForBit, skipping probe 0, and it stops as soon as the bitmap is empty. For
     * example, with bitmap 0b101 and registered bits [1, 2, 4], payloads are added for the probes
     * of bits 1 and 4.
     */
    private void addMissingProbePayloads(int bitmap, ProbeBitmap probeBitmap) {
        int[] bits = probeBitmap.getRegisteredProbeIds();
        for (int i = 0; bitmap != 0 && i < bits.length; i++) {
            int bit = bits[i];
            if ((bitmap & bit) == 0) continue;
            bitmap &= ~bit;
            int probeId = probeBitmap.probeForBit(bit);
            if (probeId == 0) continue;
            this.addPayload(new DeferrablePayloadInfo(probeId, ProbeDescriptor.DEFAULT));
        }
    }

    @Override
    public void resetValues() {
        super.resetValues();
        NodeState nodeState = this.getOrCreateState(false);
        if (nodeState != null) {
            nodeState.payloads = null;
        }
    }

    @Override
    public List<DeferrablePayloadInfo> getPayloadList() {
        NodeState nodeState = this.getOrCreateState(false);
        // When there are no payloads this returns the immutable empty list, so callers must add
        // payloads through addPayload rather than through the returned list.
        return Objects.requireNonNullElse(nodeState == null ? null : nodeState.payloads, Collections.emptyList());
    }

    @Override
    public IntCollection getSnapshotCall() {
        NodeState nodeState = this.getOrCreateState(false);
        return nodeState == null ? null : nodeState.callSites;
    }

    @Override
    public boolean isSpecialNode() {
        NodeState nodeState = this.getOrCreateState(false);
        return nodeState != null && nodeState.deferredFlag;
    }

    /**
     * A node that is not a PayloadTreeNode is ignored. Call sites are always unioned, but payloads
     * are merged with mergeAll only when the other node has some.
     */
    public void mergePayloads(CallTreeNode2 genericTree) {
        if (genericTree instanceof PayloadTreeNode payloadTree) {
            this.mergeCallSites(payloadTree);
            if (!payloadTree.getPayloadList().isEmpty()) {
                this.setPayloadList(PayloadMerger.mergeAll(this.getPayloadList(), payloadTree.getPayloadList()));
            }
        }
    }

    @Override
    public void subtractTotals(CallTreeNode2 genericTree) {
        super.subtractTotals(genericTree);
        if (genericTree instanceof PayloadTreeNode payloadTree) {
            this.mergeCallSites(payloadTree);
            if (!payloadTree.getPayloadList().isEmpty()) {
                this.setPayloadList(PayloadMerger.mergeExisting(this.getPayloadList(), payloadTree.getPayloadList()));
            }
        }
    }

    /**
     * Unions the two sets of call sites without duplicates, for example [1, 2] and [2, 3] give {1,
     * 2, 3}, and ORs the deferred flags together.
     */
    private void mergeCallSites(PayloadTreeNode payloadTree) {
        if (payloadTree.getSnapshotCall() != null) {
            NodeState nodeState = this.getOrCreateState(true);
            if (nodeState.callSites == null) {
                nodeState.callSites = new IntArrayList(payloadTree.getSnapshotCall());
            } else {
                IntSet callSiteSet = new IntOpenHashSet(nodeState.callSites);
                callSiteSet.addAll(payloadTree.getSnapshotCall());
                nodeState.callSites = new IntArrayList(callSiteSet);
            }
            nodeState.deferredFlag = nodeState.deferredFlag || payloadTree.isSpecialNode();
        }
    }

    @Override
    public void addTotals(CallTreeNode2 genericTree) {
        super.addTotals(genericTree);
        this.mergePayloads(genericTree);
    }

    @Override
    protected String describeMethod(FrameRef frameRef, int n) {
        StringBuilder stringBuilder = new StringBuilder(super.describeMethod(frameRef, n));
        this.appendCallSites(stringBuilder, n);
        return stringBuilder.toString();
    }

    /**
     * Indexing assumes the call-site collection is an IntList, as the ones built in this class
     * are. Payloads go on new lines indented by indent+3, and their secondary payloads by
     * indent+6.
     */
    private void appendCallSites(StringBuilder sb, int indent) {
        int i;
        if (this.getSnapshotCall() != null && !this.getSnapshotCall().isEmpty()) {
            sb.append(" (call sites:");
            for (i = 0; i < this.getSnapshotCall().size(); ++i) {
                sb.append(" ").append(((IntList) this.getSnapshotCall()).getInt(i));
            }
            sb.append(")");
        }
        if (this.getPayloadList() != null && !this.getPayloadList().isEmpty()) {
            for (DeferrablePayloadInfo payload : this.getPayloadList()) {
                PayloadTreeNode.appendNewline(sb, indent + 3);
                sb.append(payload);
                if (payload.getSecondaryPayloads() == null) continue;
                for (SecondaryPayload secondaryPayload : payload.getSecondaryPayloads()) {
                    PayloadTreeNode.appendNewline(sb, indent + 6);
                    sb.append(secondaryPayload);
                }
            }
        }
    }

    private static void appendNewline(StringBuilder sb, int indent) {
        sb.append("\n");
        sb.append(" ".repeat(indent));
    }

    /**
     * True when the id, masked with the same bits as in readNodeFields, equals MARKER_VALUE.
     */
    public static boolean isMarker(int n) {
        return (n & 0x3EFFFFFF) == MARKER_VALUE;
    }

    @Override
    public CallTreeNode2 getOrAddChild(FrameLocation location, NodeFactory factory) {
        return this.getOrCreatePayloadChild(location, factory);
    }

    @Override
    public CallTreeNode2 copyNode(CallTreeNode2 genericTree, boolean flag, NodeFactory factory) {
        return this.mergePayloadChild(genericTree, flag, factory);
    }

    /**
     * Root of a payload tree, with id 0 and kind 0, which reports itself as the root marker.
     */
    private static class RootPayloadTreeNode
            extends PayloadTreeNode {
        public RootPayloadTreeNode() {
            super(0L, (short) 0);
        }

        @Override
        public boolean isRootMarker() {
            return true;
        }

        @Override
        public CallTreeNode2 getOrAddChild(FrameLocation location, NodeFactory factory) {
            return super.getOrCreatePayloadChild(location, factory);
        }

        @Override
        public CallTreeNode2 copyNode(CallTreeNode2 genericTree, boolean flag, NodeFactory factory) {
            return super.mergePayloadChild(genericTree, flag, factory);
        }
    }

    /**
     * Per-node payload data held in extra. write and read carry only the payloads.
     */
    public static class NodeState
            implements Serializable {
        public List<DeferrablePayloadInfo> payloads;
        public IntCollection callSites;
        public boolean deferredFlag;

        public NodeState() {
        }

        /**
         * Shallow copy: the list and the collection are shared with the source. A null source
         * gives an empty state.
         */
        public NodeState(NodeState nodeState) {
            if (nodeState != null) {
                this.payloads = nodeState.payloads;
                this.callSites = nodeState.callSites;
                this.deferredFlag = nodeState.deferredFlag;
            }
        }

        /**
         * Writes -1 for a null list, otherwise the size followed by a class-marker byte and the
         * fields of each payload.
         */
        public void write(DataOutput dataOutput) throws IOException {
            if (this.payloads == null) {
                dataOutput.writeInt(-1);
            } else {
                dataOutput.writeInt(this.payloads.size());
                for (DeferrablePayloadInfo payload : this.payloads) {
                    dataOutput.writeByte(payload.getClassMarker());
                    payload.write(dataOutput, true);
                }
            }
        }

        public void read(DataInput dataInput, NodeRegistry dataPool, int version) throws IOException {
            // Both -1 and 0 leave payloads null, because the list is created only for the first
            // payload read, so an empty list is read back as null.
            int payloadCount = dataInput.readInt();
            if (payloadCount >= 0) {
                for (int i = 0; i < payloadCount; ++i) {
                    byte classMarker = dataInput.readByte();
                    DeferrablePayloadInfo payload = DeferrablePayloadInfo.create(classMarker);
                    payload.readFields(dataInput, dataPool, version, true);
                    if (this.payloads == null) {
                        this.payloads = new ArrayList<DeferrablePayloadInfo>();
                    }
                    this.payloads.add(payload);
                }
            }
        }
    }
}
