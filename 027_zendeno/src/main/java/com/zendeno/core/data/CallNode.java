/*
 * Holds a call tree in which each node has a NodeInfo (descriptor id, line number, value, count)
 * and a growable array of child nodes. Streaming is recursive: writeTo emits the children and then
 * the node's info, and readFrom reads the children first and then creates and fills the info.
 * During reading, the newNode and newInfo factories build each child and info, so a subclass that
 * overrides them gets its own types throughout the tree. Traversal is depth-first through visit
 * and a NodeVisitor, and toString uses it to print an indented tree.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.connection.ServerConnection;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * A call tree node with its child nodes and node information.
 */
public class CallNode implements Streamable, Tree {
    /**
     * NULL_INFO has no owning node, and EMPTY_NODE is one shared placeholder instance that
     * ChildList.readFrom adds for tag 2 and that hasPlaceholderChild detects by identity.
     */
    public static final NodeInfo NULL_INFO = new NodeInfo(null);
    public static final CallNode EMPTY_NODE = new CallNode(NULL_INFO);

    /**
     * Stays null after the no-argument constructor until readFrom or setInfo runs; isLeaf copes
     * with null, but getDescriptor, getLineNumber, getValue and getCount dereference it.
     */
    private NodeInfo info;
    private ChildList children = new ChildList();
    
    /**
	 * Empty payload iterator.
	 */
	protected static final Iterator<Payload> EMPTY_ITERATOR = new Iterator<Payload>() {
		public boolean hasNext() { return false; }
		public Payload nextPayload() { return null; }
		public void remove() {}
       public Payload next() {
           return nextPayload();
       }
	};

    public CallNode(NodeInfo info) {
        this.info = info;
    }

    public CallNode() {}

    public void addChild(CallNode n) {
        children.add(n);
    }

    /**
     * Replaces the list instead of emptying it, so an iterator obtained earlier keeps walking the
     * old list.
     */
    public void clearChildren() { children = new ChildList(); }

    public boolean hasPlaceholderChild() {
        // Only slot 0 is checked, and by identity, so a placeholder at a later index is not
        // reported.
        return children.size() > 0 && children.nodes[0] == EMPTY_NODE;
    }

    public void readFrom(DataReader in) throws IOException {
        // Children precede this node's own info in the stream; the info is created after them
        // through newInfo so an overriding factory applies.
        children.readFrom(in);
        info = newInfo();
        info.readFrom(in);
    }

    protected NodeInfo newInfo() {
        return new NodeInfo(this);
    }
    
    /**
     * Called on the parent by ChildList.readFrom for every tag-1 child, so overriding it decides
     * the type of every node read below this one.
     */
    protected CallNode newNode() {
        return new CallNode();
    }

    public void writeTo(DataWriter out) throws IOException {
        // Info is written through NodeInfo.writeTo, which emits only the descriptor id and line
        // number.
        children.writeTo(out);
        info.writeTo(out);
    }

    public int getChildCount() { return children.size(); }

    public NodeInfo getInfo() {
        return info;
    }

    public void setInfo(NodeInfo info) {
        this.info = info;
    }

    public CallNode getChild(int index) {
        return children.get(index);
    }

    public Iterator<CallNode> getChildNodes() {
        return children.nodeIterator();
    }

    public Iterator<Payload> getPayloadIterator() {
        // A plain node carries no payloads, so the iterator is always empty and getPayloadCount
        // returns 0.
        return EMPTY_ITERATOR;
    }

    public int getPayloadCount() {
        return 0;
    }

    public void visit(NodeVisitor v) {
        // A visitor that becomes done partway stops descent into the remaining siblings, yet
        // postVisit still runs for each ancestor already entered; preVisit returning false skips
        // both the children and this node's postVisit.
        if (v.isDone()) return;
        if (v.preVisit(getInfo())) {
            for (Iterator<CallNode> it = getChildNodes(); it.hasNext(); ) {
                CallNode n = it.next();
                n.visit(v);
            }
            v.postVisit(getInfo());
        }
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Indents each node three spaces per depth level, so the root starts at column 0, a child
        // at 3 and a grandchild at 6; postVisit undoes the step on the way back up.
        visit(new TreeVisitor() {
            private int depth = 0;
            
            public boolean preVisit(Object o) {
                for (int i = 0; i < depth; i++) {
                    sb.append(" ");
                }
                sb.append(o);
                sb.append("\n");
                depth += 3;
                return true;
            }

            public void postVisit(Object o) {
                depth -= 3;
            }
        });
        return sb.toString();
    }

    public boolean isLeaf() {
        // A childless node whose info has a nonzero value or count, or a nonzero descriptor id, is
        // not a leaf.
        return getChildCount() == 0 && (info == null || info.isEmpty());
    }

    public Descriptor getDescriptor(Connection conn) {
        // The connection must be a ServerConnection or the cast throws ClassCastException, and
        // info must be non-null.
        return ((ServerConnection)conn).getDescriptorById(info.getDescriptorId());
    }

    public short getLineNumber() {
        return info.getLineNumber2();
    }

    public long getValue() {
        return info.getValue2();
    }

    public int getCount() {
        return info.getCount2();
    }

    public Iterator<Tree> children() {
        return children.treeIterator();
    }

    public Iterator<Tree> iterator() {
        return children();
    }

    public int compareValue(ProfilingValue other) {
        // Orders by descending value: with this value 5 and other 3 it returns -1, so this node
        // sorts first.
        long val = other.getValue();
        return getValue() < val ? 1 :
            getValue() > val ? -1 : 0;
    }

    public int compareTo(Object o) {
        // Any argument that is not a ProfilingValue throws ClassCastException.
        return compareValue((ProfilingValue)o);
    }

    /**
     * Growable array of child nodes.
     */
    private class ChildList implements Streamable {
        /**
         * Starts with room for 10; only the first count slots hold children.
         */
        private CallNode[] nodes = new CallNode[10];
        private int count = 0;

        /**
		 * Returns the number of children held by the list.
		 * 
		 * @return count
		 */
        int size() {
            return count;
        }

        /**
    	 * Ensures that the node list has a capacity of at least
    	 * minCapacity.
    	 *
    	 * @param minCapacity desired capacity.
    	 */
	   	void ensureCapacity(int minCapacity) {
            int oldCapacity = nodes.length;
            if (minCapacity > oldCapacity) {
                Object oldNodes[] = nodes;
                // Grows by half plus one, so 10 becomes 16 and 16 becomes 25, or straight to
                // minCapacity when that is larger; only the first count entries are copied.
                int newCapacity = (oldCapacity * 3) / 2 + 1;
                if (newCapacity < minCapacity) {
                    newCapacity = minCapacity;
                }
                nodes = new CallNode[newCapacity];
                System.arraycopy(oldNodes, 0, nodes, 0, count);
            }
        }

        void add(CallNode c) {
            ensureCapacity(count+1);
            nodes[count++] = c;
        }

        CallNode get(int i) {
            // Negative indexes pass this check and fail at the array access with
            // ArrayIndexOutOfBoundsException.
            if (i >= count) {
                throw new IndexOutOfBoundsException(
                    "size: " + count + ", used: " + i);
            }
            return nodes[i];
        }

        Iterator<CallNode> nodeIterator() {
            // Reads the live array and count, so children added during iteration are seen; remove
            // is not supported.
            return new Iterator<CallNode>() {
                private int index = 0;
                public boolean hasNext() { return index != count; }
                public CallNode nextNode() {
                    try {
                        return nodes[index++];
                    } catch (IndexOutOfBoundsException e) {
                        throw new NoSuchElementException();
                    }
                }
                public void remove() { throw new UnsupportedOperationException(); }
				public CallNode next() {
                    return nextNode();
                }
            };
        }

        Iterator<Tree> treeIterator() {
            // Same walk as nodeIterator but typed as Tree, backing children() and iterator().
            return new Iterator<Tree>() {
                private int index = 0;
                public boolean hasNext() { return index != count; }
                public CallNode nextNode() {
                    try {
                        return nodes[index++];
                    } catch (IndexOutOfBoundsException e) {
                        throw new NoSuchElementException();
                    }
                }
                public void remove() { throw new UnsupportedOperationException(); }
				public Tree next() {
                    return nextNode();
                }
            };
        }
        
        public void writeTo(DataWriter out) throws IOException {
            // Writes one 1 marker, then each child's full form, then a terminating 0.
            out.writeByte(1);
            for (int i = 0; i < count; i++) {
                nodes[i].writeTo(out);
            }                
            out.writeByte(0);
        }

        public void readFrom(DataReader in) throws IOException {
            // Reads tag bytes until a zero or negative one: 1 reads a whole child built by
            // newNode, 2 adds the shared EMPTY_NODE, and any other positive tag consumes only its
            // byte.
            byte b = in.readByte();
            while (b > 0) {
                switch (b) {
                    case 1: {
                        CallNode c = newNode();
                        c.readFrom(in);
                        add(c);
                        break;
                    }
                    case 2:
                        add(EMPTY_NODE);
                }
                b = in.readByte();
            }
        }
    }

    /**
     * Information associated with a call tree node.
     */
    public static class NodeInfo implements Streamable, Comparable, Cloneable {
        /**
         * Null until read; sameLocation, matchesLocation and isSameAs call equals on it and so
         * throw NullPointerException while it is null.
         */
        private Long descriptorId;
        private short lineNumber;
        private long value;
        private int count;
        /**
         * Back-reference fixed at construction; copy replaces it with a fresh empty node.
         */
        private CallNode node;

        public NodeInfo(CallNode node) {
            this.node = node;
        }

        public CallNode getNode() {
            return node;
        }
        
        public Long getDescriptorId() { return descriptorId; }
        public short getLineNumber2() { return lineNumber; }
        public long getValue2() { return value; }
        public void setValue(long value) { this.value = value; }
        public int getCount2() { return count; }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("id: ");
            sb.append(getDescriptorId());
            sb.append(": ");
            sb.append(getValue2());
            sb.append(" us");
            return sb.toString();
        }

        public boolean sameLocation(NodeInfo i) {
            // A location is the descriptor id plus the line number; value and count are ignored
            // here but compared by isSameAs.
            return getDescriptorId().equals(i.getDescriptorId()) &&
                getLineNumber2() == i.getLineNumber2();
        }

        public boolean matchesLocation(IdAndFlags flags) {
            return getDescriptorId().equals(flags.getObjectId()) &&
                getLineNumber2() == flags.getFlags();
        }

        public boolean isSameAs(NodeInfo other) {
            return getDescriptorId().equals(other.getDescriptorId()) &&
                getLineNumber2() == other.getLineNumber2() &&
                getValue2() == other.getValue2() &&
                getCount2() == other.getCount2();
        }

        public int compareValue(NodeInfo other) {
            long val = other.getValue2();
            // Same descending order as CallNode.compareValue.
            return getValue2() < val ? 1 :
                getValue2() > val ? -1 : 0;
        }

        public void writeTo(DataWriter out) throws IOException {
            // Writes a null id as 0 and omits value and count.
            out.writePointer(descriptorId == null ? 0 : descriptorId.longValue());
            out.writeShort(lineNumber);
        }

        public void readFrom(DataReader in) throws IOException {
            // After reading the id is always non-null; a negative count is clamped to
            // Integer.MAX_VALUE, so -5 becomes 2147483647.
            descriptorId = _Long.valueOf(in.readId());
            lineNumber = in.readShort();
            this.value = in.readLong();
            this.count = in.readInt();
            if (this.count < 0) this.count = Integer.MAX_VALUE;
        }

        public boolean isEmpty() {
            // Line number plays no part: id absent or 0 and zero value and count make the info
            // empty.
            return (getDescriptorId() == null || getDescriptorId().longValue() == 0) &&
                getValue2() == 0 && getCount2() == 0;
        }

        public List getChildren() { return null; }

        /**
         * Shallow clone sharing the descriptor id, with the node link replaced by a new empty
         * CallNode so the copy is detached from the original tree; returns null after printing the
         * trace if cloning fails.
         */
        public NodeInfo copy() {
            NodeInfo i = null;
            try {
                i = (NodeInfo)clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
            i.node = new CallNode();
            return i;
        }

        public void accumulate(NodeInfo other) {
            // Plain int and long addition, so sums wrap on overflow, e.g. a count of
            // Integer.MAX_VALUE plus 1 becomes negative.
            this.value += other.value;
            this.count += other.count;
        }

        public int compareTo(Object o) {
            return compareValue((NodeInfo)o);
        }
    }
}
