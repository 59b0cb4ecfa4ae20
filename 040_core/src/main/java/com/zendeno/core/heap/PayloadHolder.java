/*
 * Extends the ReferenceList tree so that every node is a PayloadHolder whose data is a
 * PayloadState, which adds probe payloads and a set of integer entries to the base node data.
 * PayloadState.read takes the base fields and then four boolean-terminated sections from the
 * stream. The holder exposes the resulting payloads through an iterator and a count, and both
 * treat a missing list as empty.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.collections.api.sets.IntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PayloadHolder extends ReferenceList {
    /**
     * Factory hooks called by the base tree. Overriding both keeps new nodes and their data of the
     * payload-aware types.
     */
    protected NodeData newData() {
        return new PayloadState(this);
    }

    protected ReferenceList newNode() {
        return new PayloadHolder();
    }

    /**
     * Adapts the ProbePayload iterator to Iterator<Payload>. remove goes through to the underlying
     * list, so it deletes from the node's stored payloads.
     */
    public Iterator<Payload> getPayloadIterator() {
        List<ProbePayload> payloads = ((PayloadState) getData()).getPayloads();
        // A null list means no payload section was read, so the shared empty iterator is returned
        // instead.
        if (payloads == null)
            return EMPTY_ITERATOR;
        final Iterator<ProbePayload> iter = payloads.iterator();
        return new Iterator<Payload>() {
            int index = 0;
            public boolean hasNext() {
                return iter.hasNext();
            }

            public Payload next() {
                return iter.next();
            }

            public void remove() {
                iter.remove();
            }
        };
    }

    public int getPayloadCount() {
        List payloads = ((PayloadState) getData()).getPayloads();
        if (payloads == null)
            return 0;
        return payloads.size();
    }

    public static class PayloadState extends NodeData {
        /**
         * Stays null until read meets at least one item in the count, payload or deferred-payload
         * sections, which is why both getters check for null.
         */
        private PayloadData data;

        public PayloadState(ReferenceList tree) {
            super(tree);
        }

        protected PayloadState(ReferenceList tree, long threadId, int probeId) {
            super(tree, threadId, probeId);
        }

        public List<ProbePayload> getPayloads() {
            return data == null ? null : data.payloads;
        }

        public IntHashSet getEntries() {
            return data == null ? null : data.counts;
        }

        protected void setData(PayloadData data) {
            this.data = data;
        }

        /**
         * Each section is a run of items, each preceded by true, and ends at the first false. The
         * sections must be consumed in this order: count entries, payloads, deferred payloads,
         * then method comments.
         */
        public void read(CommandReader in, AgentCommunication agentThread) throws IOException {
            super.read(in, agentThread);
            while (in.readBoolean()) {
                // The entry set is created only here. When the count section is empty but payloads
                // follow, data exists with counts still null, and getEntries returns null.
                if (data == null) {
                    data = new PayloadData();
                    data.counts = new IntHashSet();
                }
                data.counts.add(in.readInt());
            }
            while (in.readBoolean()) {
                ProbePayload payload = new ProbePayload();
                // Integer.MAX_VALUE is passed as the snapshot version, so descriptors are read as ids.
                payload.readFields(in, agentThread, Integer.MAX_VALUE);
                if (data == null)
                    data = new PayloadData();
                if (data.payloads == null)
                    data.payloads = new ArrayList();
                data.payloads.add(payload);
            }
            while (in.readBoolean()) {
                ProbePayload payload = new ProbePayload();
                payload.readFields(in, agentThread, Integer.MAX_VALUE);
                // Same wire format as the section above; the only difference is that these
                // payloads are flagged as deferred before being stored.
                payload.setDeferred();
                if (data == null)
                    data = new PayloadData();
                if (data.payloads == null)
                    data.payloads = new ArrayList();
                data.payloads.add(payload);
            }
            // Each item is a method id and a comment. The comment becomes the text of that
            // method's descriptor and is not kept in this node.
            while (in.readBoolean()) {
                int method = in.readInt();
                String comment = in.readUTF();
                agentThread.getDescriptor(method).setText(comment);
            }
        }

        public String toString() {
            StringBuffer b = new StringBuffer(super.toString());
            if (getPayloads() != null) {
                for (ProbePayload payload : getPayloads()) {
                    b.append("   payload: ");
                    b.append(payload);
                    b.append("\n");
                }
            }
            return b.toString();
        }

        public static class PayloadData {
            public List<ProbePayload> payloads;
            public IntHashSet counts;
        }
    }
}
