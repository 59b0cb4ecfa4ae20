package com.zendeno.core.model;

import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a node in the call tree that stores payload annotations
 *
 */
public class PayloadRecord extends CallTreeNode {

    /**
     * Constructs a new child node. The given node is not stored.
     * @param parent A parent node
     */
    public PayloadRecord(PayloadRecord parent) {
    }

    /**
     * Constructs a new root node of the call tree
     */
    public PayloadRecord() {
        // Root nodes have no parent.
        super();
    }

    /**
     * {@inheritDoc}
     */
    protected NodeData newNodeData() {
        // Each node of this tree stores its payloads in an AnnotationState.
        return new AnnotationState(this);
    }


    /**
     * {@inheritDoc}
     */
    protected CallTreeNode newNode() {
        // Children are created as PayloadRecord so that the whole tree holds annotation data.
        return new PayloadRecord(this);
    }

    /**
     * Gets an iterator over all payloads that are associated with this node.
     * @return An iterator over payloads
     */
    public Iterator<Payload> getPayloadIterator() {
        // A node without annotations has a null list, so both the iterator and the count must
        // handle null.
        List child = ((AnnotationState)getData()).getChildList();
        if (child == null) {
            return EMPTY_ITERATOR;
        }
        final Iterator iterator = child.iterator();

        // The returned iterator is backed by the annotation list, so remove() takes the payload
        // out of the node itself.
        return new Iterator() {

            int index = 0;

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Payload nextPayload() {
                return (Payload)iterator.next();
            }

            public void remove() {
                iterator.remove();
            }

            public Object next() {
                return nextPayload();
            }
        };
    }

    /**
     * Gets the total number of payloads that are associated with this node.
     * @return The number of annotations
     */
    public int getPayloadCount() {
        List child = ((AnnotationState)getData()).getChildList();
        if (child == null) {
            return 0;
        }
        return child.size();
    }


    /**
     * This class records payload annotations for a call tree node.
     *
     */
    public static class AnnotationState extends NodeData {

        private List<ProfilePayload> annotations;

        /**
         * Constructs a new node data object for a given call tree node.
         * @param owner A call tree node
         */
        public AnnotationState(CallTreeNode owner) {
            super(owner);
        }

        /**
         * Gets the list of annotations that are associated with this node or null if there are none.
         * @return A list of annotation objects or null.
         */
        public List<ProfilePayload> getChildList() {
           return annotations;
        }

        /**
         * {@inheritDoc}
         */
        public void readFrom(DataReader input) throws IOException {
            super.readFrom(input);

            // Annotations are sent as a list in which each entry is preceded by a true flag and a
            // final false ends it.
            while (input.readBoolean()) {
                ProfilePayload annotation = new ProfilePayload();
                annotation.readFrom(input);
                // The list is created lazily, so a node with no annotations keeps it null and not
                // empty.
                if (annotations == null) {
                    annotations = new ArrayList<ProfilePayload>();
                }
                annotations.add(annotation);
            }
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer(super.toString());
            if (annotations != null) {
                for (Iterator<ProfilePayload> i = annotations.iterator(); i.hasNext(); ) {
                    buffer.append(new StringBuffer().append("   anno: ").append(i.next()).append("\n").
                        toString());
                }
            }
            return buffer.toString();
        }
    }
}
