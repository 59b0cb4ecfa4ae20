/*
 * Models one node of a profiling call tree: an id, a line number, an accumulated value
 * (microseconds per the field note), a sample count, a parent link and a growable array of
 * children. Children are stored in the first childCount slots of that array, and additions,
 * removals and iterator removals all keep that packed prefix. Merging looks up a child by id and
 * line number, creates it if absent, and adds the totals, recursing when asked, so repeated merges
 * fold equal keys together. The node and its children are read from and written to the agent
 * stream recursively, each node's own fields coming after the bytes for its children. Visitors
 * walk the tree depth first and can prune children on the way back up.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.data.annotation.NodeAnnotation;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CallTreeNode implements Tree {
    /**
     * Shared zero-length array, so a node that never gets a child allocates no array;
     * ensureCapacity replaces it on the first add.
     */
    private static final CallTreeNode[] EMPTY_CHILDREN = new CallTreeNode[0];

    private static final int INITIAL_CAPACITY = 10;

    private CallTreeNode[] children = EMPTY_CHILDREN;

    /**
     * Only slots below this count are live; slots at or above it may hold null or stale references
     * and are never read by the accessors.
     */
    private int childCount;

    private long nodeId = 0;
    private short lineNumber;
    private long value; // time in us
    private int sampleCount; // number of samples
    private CallTreeNode parent;

    /**
     * Matches nodes with zero value and zero sample count, for pruning through removeIf.
     */
    public static final NodeFilter ZERO_FILTER = node -> node.getValue() == 0
            && node.getSampleCount() == 0;

    /**
     * One shared iterator that is always empty; remove does nothing, so all nodes returned by
     * getPayloadIterator can use it.
     */
    protected static final Iterator<Payload> EMPTY_PAYLOADS = new Iterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        public Payload nextPayload() {
            return null;
        }

        @Override
        public void remove() {
        }

        @Override
        public Object next() {
            return nextPayload();
        }
    };

    public CallTreeNode(long nodeId, short lineNumber) {
        this.setNodeId(nodeId);
        this.setLineNumber(lineNumber);
    }

    /**
     * A null child is ignored. Otherwise the array is grown if needed, the child is appended after
     * the current last child, and its parent link is pointed at this node.
     */
    public void addChild(CallTreeNode child) {
        if (child != null) {
            ensureCapacity(childCount + 1);
            children[childCount++] = child;
            child.parent = this;
        }
    }

    public CallTreeNode getParent() {
        return parent;
    }

    /**
     * Replaces an existing child with a new one.
     *
     * @param oldChild The existing child.
     * @param newChild The new one.
     * @return <code>true</code> if the child was replace, <code>false</code> if not.
     */
    public boolean replaceChild(CallTreeNode oldChild, CallTreeNode newChild) {
        // Matches by reference, not by key; only the first slot holding oldChild is replaced, and
        // newChild takes over its position.
        for (int i = 0; i < childCount; ++i) {
            if (children[i] == oldChild) {
                children[i] = newChild;
                newChild.parent = this;
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the children of this node by a single existing child identified by node ID and line number.
     *
     * @param nodeId     The node ID of the desired child.
     * @param lineNumber The line number of the desired child.
     * @return <code>true</code> if the new child was found, <code>false</code> if not.
     */
    public boolean setSingleChild(long nodeId, short lineNumber) {
        // Clearing only resets the count, so addChild then writes the found child back into slot 0
        // and sets its parent link again.
        CallTreeNode child = findChild(nodeId, lineNumber);
        if (child != null) {
            clearChildren();
            addChild(child);
            return true;
        } else {
            return false;
        }
    }

    protected CallTreeNode findChild(long nodeId, short lineNumber) {
        for (int i = 0; i < childCount; ++i) {
            // Null slots are skipped here; findChildByKey does no such check.
            if ((children[i] != null) &&
                    (children[i].getLineNumber() == lineNumber) &&
                    (children[i].getNodeId() == nodeId)) {
                return children[i];
            }
        }

        return null;
    }

    public void clearChildren() {
        this.childCount = 0;
    }

    public boolean hasDummyChild() {
        // Only the first slot is inspected, so a dummy child counts only when it was added first.
        return childCount > 0 && isDummyNode(children[0]);
    }

    public void readChildren(AgentDataInput agentDataInput,
                             AgentCommunication agentCommunication) throws IOException {
        byte dummyMarker;
        CallTreeNode child;

        // Marker bytes: 2 adds a placeholder child, 1 adds a real child whose own subtree is read
        // recursively before it is attached, any other positive value is read and skipped, and
        // zero or a negative value ends the list.
        dummyMarker = agentDataInput.readByte();

        while (dummyMarker > 0) {
            switch (dummyMarker) {
                case 2:
                    addChild(createDummyChild());
                    break;

                case 1:
                    child = createChild(0, (short) 0);
                    child.readChildren(agentDataInput, agentCommunication);
                    addChild(child);
                    break;
            }

            dummyMarker = agentDataInput.readByte();
        }

        // The node's own fields follow its child markers in the stream, so they are read last.
        this.readNode(agentDataInput, agentCommunication);
    }

    /**
     * Used when reading the stream and by getOrCreateChild, so a subclass can override it to build
     * children of its own type.
     */
    public CallTreeNode createChild(long nodeId, short lineNumber) {
        return new CallTreeNode(nodeId, lineNumber);
    }

    protected CallTreeNode createDummyChild() {
        return new DummyNode();
    }

    public void writeChildren(AgentDataOutput agentDataOutput,
                              boolean writeRecursivePayload) throws IOException {
        // A single marker byte of 1 goes before the children, and each child then writes its own
        // subtree. A 0 byte closes the list, and the node's own fields come after it.
        agentDataOutput.writeByte(1);

        for (int i = 0; i < childCount; ++i) {
            children[i].writeChildren(agentDataOutput, writeRecursivePayload);
        }

        agentDataOutput.writeByte(0);
        this.writeNode(agentDataOutput, writeRecursivePayload);
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    public CallTreeNode getChild(int index) {
        // Only the upper bound is checked here; a negative index fails on the array access
        // instead.
        if (index >= childCount) {
            throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + index);
        }

        return children[index];
    }

    public CallTreeNode findChildByKey(ObjectLocation key) {
        CallTreeNode child;

        for (int i = 0; i < childCount; ++i) {
            child = children[i];
            if (child.getLineNumber() == key.getLineNumber() && (key.getAddress() == child.getNodeId())) {
                return child;
            }
        }

        return null;
    }

    /**
     * Sums the sample counts of direct children only; this node's own count and deeper levels are
     * not included.
     */
    public int getTotalCount() {
        int result = 0;

        for (int i = 0; i < childCount; ++i) {
            result += children[i].getSampleCount();
        }

        return result;
    }

    /**
     * Sums the values of direct children only, like getTotalCount.
     */
    public long getTotalValue() {
        long result = 0;

        for (int i = 0; i < childCount; ++i) {
            result += children[i].getValue();
        }

        return result;
    }

    public final Iterator<CallTreeNode> childIterator() {
        return new ChildIterator();
    }

    @Override
    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_PAYLOADS;
    }

    @Override
    public int getPayloadCount() {
        return 0;
    }

    public List<NodeEntry> getEntries() {
        return null;
    }

    public void onChildAdded(CallTreeNode child) {
    }

    public void accept(NodeVisitor<CallTreeNode> visitor) {
        visit(visitor);
    }

    /**
     * @param visitor visitor to execute
     * @return true if this node should be removed.
     */
    protected boolean visit(NodeVisitor<CallTreeNode> visitor) {
        if (!visitor.isDone()) {
            if (visitor.preVisit(this)) {
                for (Iterator<CallTreeNode> iter = childIterator(); iter.hasNext(); ) {
                    if (iter.next().visit(visitor)) {
                        iter.remove();
                    }
                }

                visitor.postVisit(this);

                return visitor.postVisitShouldRemove(this);
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return this.nodeId + " (" + this.lineNumber + "): " + getValue() + " us, " + getSampleCount();
    }

    public String describe(final ClassLookup<MethodInfo2> methodLookup) {
        // Indentation grows by three spaces per level: the root line has none, its children three,
        // their children six. Lines are separated by newlines.
        final StringBuffer sb = new StringBuffer();
        this.accept(new TreeVisitor() {
            private int depth = 0;

            public boolean enter(CallTreeNode node) {
                if (node != null) {
                    for (int i = 0; i < depth; ++i) {
                        sb.append(" ");
                    }

                    sb.append(node.describe(methodLookup, depth));
                    sb.append("\n");
                }

                // Depth is raised even for a null node so that the matching exit, which always
                // subtracts three, keeps it balanced.
                depth += 3;

                return true;
            }

            public void exit(CallTreeNode node) {
                depth -= 3;
            }

            @Override
            public void postVisit(Object obj) {
                exit((CallTreeNode) obj);
            }

            @Override
            public boolean preVisit(Object obj) {
                return enter((CallTreeNode) obj);
            }

        });

        return sb.toString();
    }

    public boolean isEmpty() {
        // A node built as CallTreeNode(0, 0) with no children and no totals is empty; so is a
        // fresh DummyNode.
        return (getChildCount() == 0) && (getNodeId() == 0)
                && (getValue() == 0) && (getSampleCount() == 0);
    }

    @Override
    public Descriptor getDescriptor(Connection connection) {
        // Only an AgentConnection is accepted; any other Connection fails with a
        // ClassCastException.
        return ((AgentConnection) connection).getDescriptor(this.getNodeId());
    }

    @Override
    public short getLineNumber() {
        return lineNumber;
    }

    @Override
    public long getValue() {
        return value;
    }

    @Override
    public int getCount() {
        return getSampleCount();
    }

    @Override
    public Iterator<Tree> children() {
        return new ChildIterator();
    }

    @Override
    public Iterator<Tree> iterator() {
        return children();
    }

    @Override
    public int compareTo(Object o) {
        return compareValue((ProfilingValue) o);
    }

    public int compareValue(ProfilingValue otherValue) {
        // The other value is compared against this one, so larger values sort first. With this at
        // 5 and the other at 3, the result is negative and this node comes first.
        return Long.compare(otherValue.getValue(), getValue());
    }

    void ensureCapacity(int size) {
        int capacity = children.length;

        if (size > capacity) {
            CallTreeNode[] oldChildren = children;
            // The array grows by about half plus one. Capacity 0 becomes 10, 10 becomes 16 and 16
            // becomes 25. If that is still below the requested size, the requested size is used.
            int newCapacity = (capacity == 0) ? INITIAL_CAPACITY : (capacity * 3) / 2 + 1;

            if (newCapacity < size) {
                newCapacity = size;
            }

            children = new CallTreeNode[newCapacity];
            // Only the live prefix is copied; stale slots beyond childCount are not carried over.
            System.arraycopy(oldChildren, 0, children, 0, childCount);
        }

    }

    /**
     * Removes by reference, and every slot holding that exact node is removed, not just the first.
     */
    public void removeChild(CallTreeNode node) {
        removeIf(n -> node == n, false);
    }

    public void removeIf(NodeFilter filter, boolean recursive) {
        CallTreeNode child;
        int rest;

        // The index advances only when a child is kept, because a removal shifts the next child
        // into the current slot. With [a, b, c] and b removed at i = 1, c moves to slot 1, the
        // count drops to 2, and slot 2 is nulled; slot 1 is then checked again.
        for (int i = 0; i < childCount;) {
            child = children[i];

            if (child != null && filter.shouldBeRemoved(child)) {
                rest = (childCount - i) - 1;

                if (rest > 0) {
                    System.arraycopy(children, i + 1, children, i, rest);
                }

                --childCount;
                children[childCount] = null; // Let gc do what's necessary
            } else {
                // Recursion reaches only the children that are kept; a removed child's subtree is
                // dropped as a whole.
                if (recursive && (child != null)) {
                    child.removeIf(filter, true);
                }

                ++i;
            }
        }
    }

    /**
     * Merges a child node into this node, summing its values and optionally moving over its children.
     *
     * @param source    node that is to be merged.
     * @param recursive <i>true</i> if the children of <i>source</i> are supposed to be moved over to this node,
     *                  <i>false</i> if <i>source</i>'s children are to be disregarded.
     * @return the node of this call tree that has merged <i>source</i>
     */
    public CallTreeNode mergeChild(CallTreeNode source, boolean recursive) {
        // Special line numbers are collapsed before the lookup, so sources at lines -4 and -100
        // both merge into one child at line -5.
        CallTreeNode target = getOrCreateChild(new ObjectLocation(source.getNodeId(), normalizeLineNumber(source.getLineNumber())));

        target.addTotals(source);

        if (recursive) {
            for (int i = 0; i < source.getChildCount(); ++i) {
                // This function does not create duplicates as it first searches for an existing node.
                target.mergeChild(source.getChild(i), true);
            }
        }

        return target;
    }

    /**
     * Gets the child node associated with a given key, creating a child node with that key if necessary.
     *
     * @param key key of the node to find or create
     * @return the found or create node
     */
    public CallTreeNode getOrCreateChild(ObjectLocation key) {
        CallTreeNode ret;

        // Reuses the first child whose id and line number match the key; a new child is built
        // through createChild so subclasses can supply their own type.
        if ((ret = findChildByKey(key)) == null) {
            ret = createChild(key.getAddress(), key.getLineNumber());
            addChild(ret);
        }

        return ret;
    }

    public static boolean isSpecialLine(short lineNumber) {
        // The range is -505 to -4 inclusive: -4 and -505 are special, while -3 and -506 are not.
        return lineNumber <= -4 &&
                lineNumber >= -505;
    }

    /**
     * Every special line maps to -5 and any other line is returned unchanged.
     */
    public static short normalizeLineNumber(short line) {
        if (isSpecialLine(line)) {
            return -5;
        } else {
            return line;
        }
    }

    public ObjectLocation getKey() {
        return new ObjectLocation(nodeId, lineNumber);
    }

    public long getNodeId() {
        return nodeId;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public NodeAnnotation getAnnotation() {
        return null;
    }

    /**
     * Inverse of addTotals. No bounds are checked, so value and count can go below zero.
     */
    public void subtractTotals(CallTreeNode other) {
        value -= other.getValue();
        sampleCount -= other.getSampleCount();
    }

    public boolean matchesKey(ObjectLocation key) {
        return (this.getNodeId() == key.getAddress()) &&
                (this.getLineNumber() == key.getLineNumber());
    }

    public boolean sameKey(CallTreeNode other) {
        return (this.getNodeId() == other.getNodeId()) &&
                (this.getLineNumber() == other.getLineNumber());
    }

    public void addSample(long value, int sampleCount) {
        addValue(value);
        addCount(sampleCount);
    }

    public void addValue(long value) {
        this.value += value;
    }

    public void subtractValue(long value) {
        this.value -= value;
    }

    public void subtractCount(int sampleCount) {
        this.sampleCount -= sampleCount;
    }

    public void addCount(int sampleCount) {
        this.sampleCount += sampleCount;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public void setLineNumber(short lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean isMergeable(CallTreeNode other) {
        return false;
    }

    public void writeNode(AgentDataOutput agentDataOutput,
                          boolean writeRecursivePayload) throws IOException {
        // Id and line number are always written; the value follows only when the flag is set, and
        // the sample count is never written here.
        agentDataOutput.writeId(this.getNodeId());
        agentDataOutput.writeShort(this.getLineNumber());

        if (writeRecursivePayload) {
            agentDataOutput.writeLong(this.getValue());
        }
    }

    public void addTotals(CallTreeNode other) {
        value += other.getValue();
        sampleCount += other.getSampleCount();
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void copyTotals(CallTreeNode template) {
        setValue(template.getValue());
        setSampleCount(template.getSampleCount());
    }

    public void reset() {
        value = 0;
        sampleCount = 0;
    }

    protected boolean isDummy() {
        return false;
    }

    public void readNode(AgentDataInput agentDataInput,
                         AgentCommunication agentCommunication) throws IOException {
        // Id, line number, value and sample count are read in this fixed order.
        nodeId = agentDataInput.readId();
        lineNumber = agentDataInput.readShort();

        value = agentDataInput.readLong();
        sampleCount = agentDataInput.readInt();

        // A negative count read from the stream, for example from an int that wrapped, is clamped
        // to Integer.MAX_VALUE.
        if (sampleCount < 0) {
            sampleCount = Integer.MAX_VALUE;
        }
    }

    public String describe(ClassLookup<MethodInfo2> methodLookup, int depth) {
        // With no lookup or no match for the id, the plain toString form is used instead of the
        // method name.
        MethodInfo2 methodInfo = methodLookup != null
                ? methodLookup.lookup(getNodeId())
                : null;

        return methodInfo == null
                ? this.toString()
                : describeMethod(methodInfo, depth);
    }

    protected String describeMethod(MethodInfo2 methodInfo, int depth) {
        return methodInfo.getClassName() + "." +
                methodInfo + methodInfo.getMethodSignature() +
                " (" + this.lineNumber + "): " + getValue() + " us, " + getSampleCount();
    }

    public static boolean isDummyNode(CallTreeNode child) {
        return (child != null) && child.isDummy();
    }

    public void addEntries(List<NodeEntry> nodeEntries) {
    }

    /**
     * Iterates over the live prefix of the enclosing node's array, and its remove compacts that
     * same array.
     */
    private class ChildIterator implements Iterator {
        private int index = 0;

        @Override
        public boolean hasNext() {
            // Compared with the live count on each call, so removals during iteration are seen at
            // once.
            return this.index != childCount;
        }

        @Override
        public Object next() {
            try {
                return children[this.index++];
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // Steps back to the element just returned by next and removes it; the element shifted
            // into its place is returned by the following next, so remove must come after a call
            // to next.
            this.index--;
            if (this.index >= 0 && this.index < childCount) {
                int rest = childCount - this.index - 1;
                if (rest > 0) {
                    System.arraycopy(children, this.index + 1, children, this.index, rest);
                }
                childCount--;
                children[childCount] = null;
                return;
            }
            // Reached when remove is called before any next, since the index then drops below
            // zero.
            throw new IndexOutOfBoundsException(this.index + ", " + childCount);
        }
    }

    public static class DummyNode extends CallTreeNode {
        public DummyNode() {
            super(0, (short) 0);
        }

        @Override
        public boolean isDummy() {
            return true;
        }

        @Override
        public int compareTo(Object obj) {
            return super.compareValue((ProfilingValue) obj);
        }
    }

    /**
     * Predicate for removeIf: returning true removes the given child from its parent's list.
     */
    public interface NodeFilter {
        boolean shouldBeRemoved(CallTreeNode node);
    }
}
