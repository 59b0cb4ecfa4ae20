/*
 * Models one node of a call tree, pairing a NodeData record (id, line number, value, count) with a
 * growable list of child nodes, and fills that tree from a DataReader stream. readFrom first fills
 * the ChildList, which recurses into each child through newNode and readFrom, and only then reads
 * this node's own data, so in the stream a node's data follows all of its subtree. A child list
 * whose first entry is the shared EMPTY_NODE means the node has not been expanded yet. Traversal
 * goes through accept with a NodeVisitor, which toString also uses to print an indented outline,
 * and both nodes and their data order themselves by descending value.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.b.connection.NativeConnection;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Base class for call tree nodes.
 */

public class CallTreeNode implements Streamable, Tree {

    /**
     * Node data of the empty marker {@link #EMPTY_NODE}.
     */
    public static final NodeData EMPTY_DATA = new NodeData(null);

    /**
     * The empty marker that marks a node as not being expanded yet.
     * It is a special node with EMPTY_DATA that must not be used
     * as real node in the call tree.
     */
    public static final CallTreeNode EMPTY_NODE = new CallTreeNode(EMPTY_DATA);

    /**
     * Null when the node was built with the no-arg constructor and readFrom has not run yet;
     * isLeaf allows for that, but the getters that delegate to it do not.
     */
    private NodeData data;
    /**
     * Private to this node; clearChildren swaps in a fresh list instead of emptying this one.
     */
    private ChildList children = new ChildList();

    /**
     * Empty iterator that is returned when there are no payloads.
     */
    protected static final Iterator<Payload> EMPTY_ITERATOR =
            new Iterator() {
        public boolean hasNext() {
            return false;
        }

        public Payload nextPayload() {
            return null;
        }

        // Does nothing, since there is never an element to remove.
        public void remove() {
        }

        @Override
        public Object next() {
            return nextPayload();
        }
    };

    public CallTreeNode(NodeData data) {
        this.data = data;
    }

    public CallTreeNode() {
    }

    public void addChild(CallTreeNode child) {
        children.add(child);
    }

    /**
     * A new list also resets capacity back to the initial ten slots.
     */
    public void clearChildren() {
        children = new ChildList();
    }

    /**
     * Check if the first child is the empty marker that
     * indicates that this node has not been expanded yet.
     */
    public boolean hasEmptyMarker() {
        // Checks identity with the shared EMPTY_NODE instance, which ChildList.readFrom appends
        // when it meets tag 2, so only that exact object counts as the marker.
        return ((children.size() > 0)
                && (children.nodes[0] == EMPTY_NODE));
    }

    /**
     * Read the node's child elements and then the node's data from the input stream.
     */
    public void readFrom(DataReader in) throws IOException {
        // Children come before the node's own data in the stream, so this order must not be
        // swapped.
        children.readFrom(in);
        data = newNodeData();
        data.readFrom(in);
    }

    /**
     * Hook used by readFrom so a subclass can supply its own NodeData type; the new data gets this
     * node as its owner.
     */
    protected NodeData newNodeData() {
        return new NodeData(this);
    }

    /**
     * Hook used by ChildList.readFrom to create each child, so a subclass's children are of the
     * subclass type.
     */
    protected CallTreeNode newNode() {
        return new CallTreeNode();
    }

    public void writeTo(DataWriter dw) throws IOException {
        children.writeTo(dw);
        data.writeTo(dw);
    }

    public int getChildCount() {
        return children.size();
    }

    public NodeData getData() {
        return data;
    }

    public void setData(NodeData data) {
        this.data = data;
    }

    public CallTreeNode getChild(int n) {
        return children.get(n);
    }

    public Iterator<CallTreeNode> childIterator() {
        return children.nodeIterator();
    }

    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_ITERATOR;
    }

    public int getPayloadCount() {
        return 0;
    }

    public void accept(NodeVisitor visitor) {
        // Checked at the entry of every node, so once the visitor reports done, every remaining
        // sibling and subtree returns at once.
        if (visitor.isDone()) {
            return;
        }
        // A false preVisit skips both this node's children and its postVisit call.
        if (visitor.preVisit(getData())) {
            Iterator it = childIterator();
            while (it.hasNext()) {
                CallTreeNode child = (CallTreeNode) it.next();
                child.accept(visitor);
            }
            visitor.postVisit(getData());
        }
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // Depth-first walk that indents each line by three spaces per level; for example a root,
        // its child and a grandchild start at columns 0, 3 and 6.
        accept(new TreeVisitor() {
            private int depth = 0;

            public boolean preVisit(Object obj) {
                for (int i = 0; i < depth; ++i) {
                    buffer.append(" ");
                }
                buffer.append(obj);
                buffer.append("\n");
                // Undone in postVisit, so siblings share the same indent.
                depth += 3;
                return true;
            }

            public void postVisit(Object obj) {
                depth -= 3;
            }
        });
        return buffer.toString();
    }

    public boolean isLeaf() {
        // A node counts as a leaf only with no children and with data that is null or reports
        // isEmpty, so a childless node with a real id or value is not a leaf.
        return getChildCount() == 0 && (data == null || data.isEmpty());
    }

    public Descriptor getDescriptor(Connection con) {
        // Throws ClassCastException for any Connection that is not a NativeConnection.
        NativeConnection bcon = (NativeConnection) con;
        return bcon.getDescriptor(data.getId());
    }

    public short getLineNumber() {
        return data.getLineNumber2();
    }

    public long getValue() {
        return data.getValue2();
    }

    public int getCount() {
        return data.getCount2();
    }

    public Iterator<Tree> children() {
        return children.treeIterator();
    }

    public Iterator<Tree> iterator() {
        return children();
    }

    public int compareValue(ProfilingValue value) {
        long oval = value.getValue();
        // Inverted order, so sorting puts larger values first: with this value 5 and the other 3
        // the result is -1.
        return (getValue() < oval) ? 1 : (getValue() > oval) ? -1 : 0;
    }

    public int compareTo(Object o) {
        return compareValue((ProfilingValue) o);
    }

    /**
     * Array-backed list of children that grows on demand and knows the stream tags for children
     * and the empty marker.
     */
    private class ChildList implements Streamable {
        private CallTreeNode[] nodes;
        private int count;

        ChildList() {
            // Starts with room for ten children before any growth.
            this.nodes = new CallTreeNode[10];
            this.count = 0;
        }

        int size() {
            return count;
        }

        void ensureCapacity(int minCapacity) {
            final int oldCapacity = nodes.length;
            if (minCapacity > oldCapacity) {
                final CallTreeNode oldData[] = nodes;
                // Grows by about half plus one, for example 10 to 16 to 25, or straight to
                // minCapacity if that is larger; only the first count entries are copied.
                int newCapacity = (oldCapacity * 3) / 2 + 1;
                if (newCapacity < minCapacity) {
                    newCapacity = minCapacity;
                }
                nodes = new CallTreeNode[newCapacity];
                System.arraycopy(oldData, 0, nodes, 0, count);
            }
        }

        void add(CallTreeNode node) {
            ensureCapacity(count + 1);
            nodes[count++] = node;
        }

        CallTreeNode get(int i) {
            // Only the upper bound is checked here; a negative index fails in the array access
            // itself with ArrayIndexOutOfBoundsException.
            if (i < count) {
                return nodes[i];
            } else {
                throw new IndexOutOfBoundsException(
                        "size: " + count + ", used: " + i);
            }
        }

        Iterator<CallTreeNode> nodeIterator() {
            return new Iterator<CallTreeNode>() {
                private int index = 0;

                public boolean hasNext() {
                    // Compares against the live count, so children added during iteration are
                    // still reached.
                    return index != count;
                }

                public CallTreeNode nextNode() {
                    try {
                        // An index past the array's length is turned into NoSuchElementException.
                        return nodes[index++];
                    } catch (IndexOutOfBoundsException e) {
                        throw new NoSuchElementException();
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public CallTreeNode next() {
                    return nextNode();
                }
            };
        }

        Iterator<Tree> treeIterator() {
            return new Iterator<Tree>() {
                private int index = 0;

                public boolean hasNext() {
                    return index != count;
                }

                public CallTreeNode nextNode() {
                    try {
                        return nodes[index++];
                    } catch (IndexOutOfBoundsException e) {
                        throw new NoSuchElementException();
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Tree next() {
                    return nextNode();
                }
            };
        }

// Streamable implementation

        public void writeTo(DataWriter dw) throws IOException {
            // Writes a single tag 1, then every child in order, then a 0 terminator.
            dw.writeByte(1);
            for (int i = 0; i < count; ++i) {
                nodes[i].writeTo(dw);
            }
            dw.writeByte(0);
        }

        public void readFrom(DataReader in) throws IOException {
            int c;
            // Any tag of zero or below ends the list.
            while ((c = in.readByte()) > 0) {
                switch (c) {
                    // Tag 1 is a full child: its own children and data follow and are read
                    // recursively.
                    case 1:
                        CallTreeNode node = newNode();
                        node.readFrom(in);
                        add(node);
                        break;
                    // Tag 2 carries no payload and appends the shared not-yet-expanded marker.
                    case 2:
                        add(EMPTY_NODE);
                        break;
                    // Other positive tags are skipped without reading anything more.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Per-node record of id, line number, value and count, with a back-reference to the owning
     * node; natural order is by descending value.
     */
    public static class NodeData implements Streamable, Comparable {
        private Long id;
        private short lineNumber;
        private long value;
        private int count;

        private CallTreeNode owner;

        /**
         * Owner may be null, as in EMPTY_DATA.
         */
        public NodeData(CallTreeNode owner) {
            this.owner = owner;
        }

        public CallTreeNode getOwner() {
            return owner;
        }

        public Long getId() {
            return id;
        }

        public short getLineNumber2() {
            return lineNumber;
        }

        public long getValue2() {
            return value;
        }

        public int getCount2() {
            return count;
        }

        public String toString() {
            return "id: " + getId() + ": " + getValue2() + " us";
        }

        public boolean matchesIdAndLine(NodeData other) {
            // Needs a non-null id on this record, or getId().equals throws NullPointerException.
            return (getId().equals(other.getId())
                        && (getLineNumber2() == other.getLineNumber2()));
        }

        public boolean matchesDescriptorKey(IdFlags key) {
            // Compares this record's line number with the key's flags value.
            return (getId().equals(key.getId())
                    && (getLineNumber2() == key.getFlags()));
        }

        /**
         * Unlike matchesIdAndLine, this also requires equal value and count.
         */
        public boolean equalsData(NodeData other) {
            return (getId().equals(other.getId())
                    && (getLineNumber2() == other.getLineNumber2())
                    && (getValue2() == other.getValue2())
                    && (getCount2() == other.getCount2()));
        }

        public int compareValue(NodeData other) {
            long oval = other.getValue2();
            return (getValue2() < oval) ? 1 : (getValue2() > oval) ? -1 : 0;
        }

////// Streamable implementation

        public void writeTo(DataWriter dw) throws IOException {
            // A null id is written as pointer 0, followed by the line number.
            dw.writePointer((id == null) ? 0L : id.longValue());
            dw.writeShort(lineNumber);
        }

        public void readFrom(DataReader in) throws IOException {
            // Field order is id, line number, value, count.
            id = _Long.valueOf(in.readId());
            lineNumber = in.readShort();
            value = in.readLong();
            count = in.readInt();
            // A negative count is clamped to Integer.MAX_VALUE, for example -1 becomes 2147483647.
            if (count < 0) {
                count = Integer.MAX_VALUE;
            }
        }

        public boolean isEmpty() {
            // An id of null or 0 counts the same, so a record written with a null id reads back as
            // empty when value and count are also 0.
            return ((getId() == null || getId().longValue() == 0)
                    && getValue2() == 0 && getCount2() == 0);
        }

        public List getChildList() {
            return null;
        }

        /**
         * Throws ClassCastException unless given another NodeData.
         */
        public int compareTo(Object o) {
            return compareValue((NodeData) o);
        }
    }
}
