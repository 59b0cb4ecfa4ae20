/*
 * Extends the call tree so each node can carry payload data: overriding createData and createChild
 * makes readFrom build ProxyComponent entries and GraphCanvas children throughout the tree.
 * ProxyComponent reads the base entry fields, then four boolean-terminated sections in order: int
 * counts, payload thread groups, deferred thread groups and descriptor text updates. The thread
 * groups collected this way are exposed through getPayloadIterator and getPayloadCount.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.util.collections.primitive.IntList;
import com.zendeno.core.comm.internal.AgentCommunicationThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphCanvas extends CallTreeData {
    @Override
    protected CallTreeEntry createData() {
        return new ProxyComponent(this);
    }

    @Override
    protected CallTreeData createChild() {
        return new GraphCanvas();
    }

    public Iterator<Payload> getPayloadIterator() {
        // Casts the entry to ProxyComponent, so data must come from createData or be set as one; a
        // plain CallTreeEntry throws ClassCastException.
        List payloads = ((ProxyComponent) getData()).getPayloads();
        if (payloads == null)
            return EMPTY_ITERATOR;

        final Iterator<Payload> it = payloads.iterator();

        return new Iterator<Payload>() {

            int index = 0;

            public boolean hasNext() {
                return it.hasNext();
            }

            public Payload next() {
                return it.next();
            }

            // Removal goes to the backing payload list, so it changes the entry's stored payloads.
            public void remove() {
                it.remove();
            }
        };
    }

    public int getPayloadCount() {
        List payloads = ((GraphCanvas.ProxyComponent) getData()).getPayloads();
        // Zero both when there is no payload set and when only counts were read.
        return payloads == null ? 0 : payloads.size();
    }

    public static class ProxyComponent extends CallTreeEntry {

        /**
         * Created lazily by the first count or payload read, so it stays null when every section
         * is empty, which is why both getters can return null.
         */
        private PayloadSet payloadSet;

        public ProxyComponent(CallTreeData node) {
            super(node);
        }

        protected ProxyComponent(CallTreeData node, long value, int count) {
            super(node, value, count);
        }

        @Override
        public List<ThreadGroup> getPayloads() {
            return payloadSet == null ? null : payloadSet.payloads;
        }

        @Override
        public IntList getCounts() {
            return payloadSet == null ? null : payloadSet.counts;
        }

        protected void setPayloadSet(PayloadSet payloadSet) {
            this.payloadSet = payloadSet;
        }

        @Override
        public void readFrom(ProfilerDataInput dis, AgentCommunicationThread acs) throws IOException {
            super.readFrom(dis, acs);

            // Each section is items prefixed by true and ended by false; the bytes true, 7, true,
            // 3, false give counts [7, 3].
            while (dis.readBoolean()) {
                if (payloadSet == null) {
                    payloadSet = new PayloadSet();
                    // Counts are only created here, so a set first made by a later section keeps
                    // counts null.
                    payloadSet.counts = new IntList();
                }
                payloadSet.counts.add(dis.readInt());
            }

            while (dis.readBoolean()) {
                // payloads
                ThreadGroup tg = new ThreadGroup();
                tg.readFrom(dis, acs, Integer.MAX_VALUE);
                if (payloadSet == null)
                    payloadSet = new PayloadSet();
                if (payloadSet.payloads == null)
                    payloadSet.payloads = new ArrayList<ThreadGroup>();
                payloadSet.payloads.add(tg);
            }

            while (dis.readBoolean()) {
                // deferred payloads
                ThreadGroup tg = new ThreadGroup();
                tg.readFrom(dis, acs, Integer.MAX_VALUE);
                // Deferred groups go into the same list as regular ones and are told apart only by
                // this flag.
                tg.setDeferred();
                if (payloadSet == null)
                    payloadSet = new PayloadSet();
                if (payloadSet.payloads == null)
                    payloadSet.payloads = new ArrayList<ThreadGroup>();
                payloadSet.payloads.add(tg);
            }

            // descriptor text updates
            while (dis.readBoolean()) {
                int id = dis.readInt();
                String text = dis.readUTF();

                // Updates descriptor text by id on the communication thread as a side effect of
                // parsing, so acs must be non-null whenever this section has items.
                acs.getDescriptor(id).setText(text);
            }

        }

        public String toString() {
            // Adds one indented line per payload after the base entry text.
            StringBuffer b = new StringBuffer(super.toString());
            if (getPayloads() != null)
                for (ThreadGroup tg : getPayloads()) {
                    b.append("   payload: ");
                    b.append(tg);
                    b.append("\n");
                }
            return b.toString();
        }

        public static class PayloadSet {
            public List<ThreadGroup> payloads;
            public IntList counts;
        }
    }
}
