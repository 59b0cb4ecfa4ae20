/*
 * Call-tree node whose info object also holds a list of payload records, read right after the base
 * node fields. newInfo and newNode make the base class create the payload variants of info and
 * child nodes. The iterator and the count both read that list from the node's info.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PayloadRecord extends CallNode {
    public PayloadRecord(PayloadRecord c) {
    }

    public PayloadRecord() {
    }

    protected NodeInfo newInfo() {
        return new PayloadNodeInfo(this);
    }

    protected CallNode newNode() {
        return new PayloadRecord(this);
    }

    /**
     * Returns the shared empty iterator when no payloads were read; otherwise wraps the list
     * iterator, casting each element to Payload, and remove deletes from the underlying list.
     */
    public Iterator<Payload> getPayloadIterator() {
        final List annotations = ((PayloadNodeInfo) getInfo()).getChildren();
        if (annotations == null)
            return EMPTY_ITERATOR;
        final Iterator iterator = annotations.iterator();

        return new Iterator() {
            int index = 0;

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Payload nextPayload() {
                return (Payload) iterator.next();
            }

            public void remove() {
                iterator.remove();
            }

            public Object next() {
                return nextPayload();
            }
        };
    }

    public static class PayloadNodeInfo extends NodeInfo {
        private List<PayloadRecord2> annotations;

        public PayloadNodeInfo(CallNode callNode) {
            super(callNode);
        }

        public List<PayloadRecord2> getChildren() {
            return annotations;
        }

        public void readFrom(DataReader in) throws IOException {
            super.readFrom(in);
            // Each payload is preceded by a true flag, and the sequence ends at the first false;
            // the list is created only on the first payload, so null means none were read.
            while (in.readBoolean()) {
                PayloadRecord2 anno = new PayloadRecord2();
                anno.readFrom(in);
                if (annotations == null)
                    annotations = new ArrayList<PayloadRecord2>();
                annotations.add(anno);
            }
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(super.toString());
            if (annotations != null)
                for (PayloadRecord2 anno : annotations)
                    buf.append("   anno: ").append(anno).append("\n");
            return buf.toString();
        }
    }

    /**
     * Gives 0 when the list was never created.
     */
    public int getPayloadCount() {
        final List annotations = ((PayloadNodeInfo) getInfo()).getChildren();
        if (annotations == null)
            return 0;
        return annotations.size();
    }

}
