/*
 * Models one node of a call tree exchanged with the agent: each node holds a CallTreeEntry (method
 * id, line number, value, count) and an array-backed list of child nodes. readFrom parses the
 * tagged child list first and then the node's own entry, recursing through createChild and
 * createData, which subclasses override to build richer node and entry types. writeTo emits
 * children before the entry, and the entry writes only id and line number. accept drives a
 * depth-first visitor with pre and post hooks, which toString uses for indented output.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.util.NoOpVisitor;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.collections.primitive.IntList;
import com.zendeno.core.comm.connection.DescriptorConnection;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.internal.AgentCommunicationThread;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class CallTreeData implements Tree {
    /**
     * Entry with no owning node, shared as the data of NULL_CHILD; being static, any change to it
     * shows on every placeholder.
     */
    public static final CallTreeEntry EMPTY_DATA = new CallTreeEntry(null);
    /**
     * One shared placeholder child added for tag 2 while reading; hasNullChild finds it by
     * identity, so only this exact instance counts.
     */
    public static final CallTreeData NULL_CHILD = new CallTreeData(EMPTY_DATA);

    public static final long VERSION = 1;

    /**
     * Null after the no-arg constructor until readFrom or setData runs; isEmpty allows null, but
     * getDescriptor, getLineNumber, getValue and getCount dereference it.
     */
    private CallTreeEntry data;
    private ChildList children = new ChildList();

    /**
     * Shared iterator with no elements; next returns null instead of throwing
     * NoSuchElementException, and remove does nothing.
     */
    protected static final Iterator<Payload> EMPTY_ITERATOR = new Iterator<Payload>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Payload next() {
            return null;
        }

        @Override
        public void remove() {

        }
    };

    public CallTreeData(CallTreeEntry data) {
        this.data = data;
    }

    /**
     * Leaves data null; createChild uses this form and readFrom then fills it.
     */
    public CallTreeData() {
    }

    public void addChild(CallTreeData childNode) {
        children.add(childNode);
    }

    /**
     * Swaps in a new list instead of clearing the old one, so iterators already handed out keep
     * walking the previous children.
     */
    public void clearChildren() {
        children = new ChildList();
    }

    /**
     * Only slot 0 is checked, so a NULL_CHILD added after real children is not reported.
     */
    public boolean hasNullChild() {
        return children.getSize() > 0 && children.nodes[0] == NULL_CHILD;
    }

    /**
     * Children come before this node's entry in the stream, so the order of these calls must stay;
     * the entry is built fresh by createData so subclasses get their own entry type.
     */
    public void readFrom(ProfilerDataInput dis, AgentCommunicationThread acs) throws IOException {
        children.readFrom(dis, acs);
        data = createData();
        data.readFrom(dis, acs);
    }

    protected CallTreeEntry createData() {
        return new CallTreeEntry(this);
    }

    protected CallTreeData createChild() {
        return new CallTreeData();
    }

    public void writeTo(CommMessage cmsg) throws IOException {
        children.writeTo(cmsg);
        data.writeTo(cmsg);
    }

    public int getChildCount() {
        return children.getSize();
    }

    public CallTreeEntry getData() {
        return data;
    }

    public void setData(CallTreeEntry data) {
        this.data = data;
    }

    public CallTreeData getChild(int i) {
        return children.get(i);
    }

    public Iterator<CallTreeData> childIterator() {
        return children.iterator2();
    }

    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_ITERATOR;
    }

    public int getPayloadCount() {
        return 0;
    }

    /**
     * isDone is checked on entry to each node, so after it turns true the remaining siblings are
     * entered but return at once; if preVisit returns false, that subtree's children and postVisit
     * are skipped.
     */
    public void accept(NodeVisitor<CallTreeEntry> v) {
        if (v.isDone()) return;
        if (v.preVisit(getData())) {
            Iterator<CallTreeData> it = childIterator();
            while (it.hasNext())
                it.next().accept(v);

            v.postVisit(getData());
        }
    }

    /**
     * Each level indents three more spaces, so a root prints at column 0, its children at 3 and
     * grandchildren at 6; postVisit takes the three back when a subtree ends.
     */
    public String toString() {
        final StringBuffer b = new StringBuffer();

        accept(new NoOpVisitor<CallTreeEntry>() {
            private int depth = 0;

            public boolean preVisit(CallTreeEntry data) {
                for (int i = 0; i < depth; ++i) b.append(" ");
                b.append(data);
                b.append("\n");
                depth += 3;
                return true;
            }

            public void postVisit(CallTreeEntry data) {
                depth -= 3;
            }
        });

        return b.toString();
    }

    public boolean isEmpty() {
        // Empty means no children and an entry that is absent or empty itself, i.e. id null or 0,
        // value 0 and count 0.
        return getChildCount() == 0 && (data == null || data.isEmpty());
    }

    public Descriptor getDescriptor(Connection conn) {
        // conn must be a DescriptorConnection, otherwise the cast throws ClassCastException; the
        // lookup uses the entry's id.
        return ((DescriptorConnection) conn).findDescriptor(data.getId());
    }

    public short getLineNumber() {
        return data.getLineNumber2();
    }

    public long getValue() {
        return data.getValue3();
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

    /**
     * Sorts in descending value order: with 50 here and 20 in ch it returns -1, so the larger
     * value comes first; comparing instead of subtracting keeps longs from overflowing.
     */
    public int compareTo(ProfilingValue ch) {
        long t2 = ch.getValue();
        return getValue() < t2 ? 1 : getValue() > t2 ? -1 : 0;
    }

    /**
     * Growable array of children starting at capacity 10; size counts the used slots.
     */
    private class ChildList {

        private CallTreeData[] nodes;

        private int size;

        ChildList() {
            nodes = new CallTreeData[10];
            size = 0;
        }

        int getSize() {
            return size;
        }

        /**
         * Grows by half plus one: the 11th add turns capacity 10 into 16, then 25; if that is
         * still below the request, the request is used. Only the first size slots are copied.
         */
        void ensureCapacity(int capacity) {
            int oldCapacity = nodes.length;
            if (capacity > oldCapacity) {
                CallTreeData oldNodes[] = nodes;
                int newCapacity = (oldCapacity * 3) / 2 + 1;
                if (newCapacity < capacity)
                    newCapacity = capacity;
                nodes = new CallTreeData[newCapacity];
                System.arraycopy(oldNodes, 0, nodes, 0, size);
            }
        }

        void add(CallTreeData node) {
            ensureCapacity(size + 1);
            nodes[size++] = node;
        }

        CallTreeData get(int i) {
            // Only the upper bound is checked here; a negative index fails in the array access as
            // ArrayIndexOutOfBoundsException.
            if (i >= size)
                throw new IndexOutOfBoundsException("size: " + size + ", used: " + i);

            return nodes[i];
        }

        Iterator<CallTreeData> iterator2() {
            return new Iterator<CallTreeData>() {
                private int idx = 0;

                public boolean hasNext() {
                    // Compares against the live size, so children added while iterating are still
                    // visited; remove is unsupported.
                    return idx != ChildList.this.size;
                }

                public CallTreeData next() {
                    try {
                        return nodes[idx++];
                    } catch (IndexOutOfBoundsException ioobe) {
                        throw new NoSuchElementException();
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }

            };
        }

        /**
         * Same walk as iterator2 but typed as Tree, for the Tree interface's children().
         */
        Iterator<Tree> treeIterator() {
            return new Iterator<Tree>() {
                private int idx = 0;

                public boolean hasNext() {
                    return idx != ChildList.this.size;
                }

                public CallTreeData next() {
                    try {
                        return nodes[idx++];
                    } catch (IndexOutOfBoundsException e) {
                        throw new NoSuchElementException();
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        public void writeTo(CommMessage cmsg) throws IOException {
            // Tag 1 is written once before all children and 0 after them.
            cmsg.writeByte(1);
            for (int i = 0; i < size; ++i)
                nodes[i].writeTo(cmsg);
            cmsg.writeByte(0);
        }

        public void readFrom(ProfilerDataInput dis, AgentCommunicationThread acs)
                throws IOException {
            byte t;
            // tag 1: a child node follows, tag 2: null child, 0 ends the list
            for (t = dis.readByte(); t > 0; t = dis.readByte())
                switch (t) {
                    // The loop ends at the first tag of 0 or below; any other positive tag matches
                    // no case and is skipped without consuming further bytes.
                    case 1:
                        // createChild lets a subclass keep its own node type at every depth of the
                        // tree.
                        CallTreeData node = createChild();
                        node.readFrom(dis, acs);
                        add(node);
                        break;

                    case 2:
                        add(NULL_CHILD);
                        break;
                }
        }
    }

    /**
     * Per-node data: id stays null until read, value is shown in microseconds by toString, and
     * node points back to the owning tree node.
     */
    public static class CallTreeEntry implements Comparable<CallTreeEntry>, Cloneable {
        private Long id;
        private short lineNumber;
        private long value;
        private int count;
        private CallTreeData node;

        public CallTreeEntry(CallTreeData node) {
            this.node = node;
        }

        protected CallTreeEntry(CallTreeData node, long value, int count) {
            this.node = node;
            this.value = value;
            this.count = count;
        }

        public CallTreeData getNode() {
            return node;
        }

        public Long getId() {
            return id;
        }

        public short getLineNumber2() {
            return lineNumber;
        }

        public void setLineNumber(short lineNumber) {
            this.lineNumber = lineNumber;
        }

        public long getValue3() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public int getCount2() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String toString() {
            return "id: " + getId()
                    + ", " + lineNumber
                    + ": " + getValue3() + " us"
                    + ", " + getCount2();
        }

        /**
         * Falls back to toString when the id has no ClassInfo in methodMap, including when the id
         * is null.
         */
        public String toDescriptiveString(Map<Long, ClassInfo> methodMap) {
            ClassInfo mi = methodMap.get(getId());
            if (mi == null) return toString();
            return mi.getClassName()
                    + "." + mi
                    + mi.getMethodSignature()
                    + " (" + lineNumber + ")"
                    + ": " + getValue3() + " us"
                    + ", " + getCount2();
        }

        public boolean sameLocation(CallTreeEntry other) {
            // Calls equals on this entry's id, so a null id here throws NullPointerException.
            return getId().equals(other.getId()) && getLineNumber2() == other.getLineNumber2();
        }

        public boolean matchesKey(MethodLocation ml) {
            return getId().equals(ml.getId()) && getLineNumber2() == ml.getLineNumber();
        }

        /**
         * Like sameLocation but also requires equal value and count.
         */
        public boolean sameAs(CallTreeEntry ct) {
            return getId().equals(ct.getId())
                    && getLineNumber2() == ct.getLineNumber2()
                    && getValue3() == ct.getValue3()
                    && getCount2() == ct.getCount2();
        }

        /**
         * Same descending-by-value order as CallTreeData.compareTo.
         */
        public int compareTo(CallTreeEntry ch) {
            long t2 = ch.getValue3();
            return getValue3() < t2 ? 1 : getValue3() > t2 ? -1 : 0;
        }

        public void writeTo(CommMessage cmsg) throws IOException {
            // A null id is written as 0; value and count are not written.
            cmsg.writeVarLong(id == null ? 0 : id.longValue());
            cmsg.writeShort(lineNumber);
        }

        public void readFrom(ProfilerDataInput dis, AgentCommunicationThread acs)
                throws IOException {
            // Reads var-length id, short line, long value and int count in that order; a negative
            // count is clamped, e.g. -5 becomes 2147483647.
            id = dis.readVarLong();
            lineNumber = dis.readShort();
            value = dis.readLong();
            count = dis.readInt();
            if (count < 0) count = Integer.MAX_VALUE;
        }

        public boolean isEmpty() {
            // An id of 0 is treated the same as null.
            return (getId() == null || getId().longValue() == 0) &&
                    getValue3() == 0 && getCount2() == 0;
        }

        /**
         * Base entries carry no payloads or counts; ProxyComponent overrides both.
         */
        public List getPayloads() {
            return null;
        }

        public IntList getCounts() {
            return null;
        }

        /**
         * Field-by-field clone keeps id, line, value and count but attaches a fresh empty node, so
         * the copy is detached from the original tree.
         */
        public CallTreeEntry copy() {
            CallTreeEntry ce;
            try {
                ce = (CallTreeEntry) clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
            ce.node = new CallTreeData();
            return ce;
        }

        /**
         * Adds the other entry's value and count only; id and line stay as they are, so callers
         * pair entries that share a location.
         */
        public void accumulate(CallTreeEntry other) {
            value += other.value;
            count += other.count;
        }
    }
}
