/*
 * Mutable call tree node keyed by method id and line number, holding an accumulated value and
 * sample count. Children sit in an array that may be longer than childCount; only the first
 * childCount slots are live, and adding, removing and iterating all work against that count. Two
 * layouts serialize trees: a marker-byte stream (readFrom, writeTo) that puts each node's key
 * after its children, and a preorder form (writeNode, readNode) with a type byte and an explicit
 * child count. visitRecursive drives visitors that can prune or remove subtrees, trimTreeAt builds
 * a filtered copy, and copyNode or mergeNode fold another tree into this one.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.SnapshotInput;
import com.zendeno.agent.io.SnapshotOutput;
import com.zendeno.agent.probe.ProbeContext2;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.mapping.IdMapper;
import com.zendeno.core.analysis.nodes.ExtendedNode;
import com.zendeno.core.analysis.nodes.NamedNode;
import com.zendeno.core.session.ReadContext;
import com.zendeno.core.source.methods.MethodTable;
import com.zendeno.core.source.connection.ConnectionDescriptors;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.VisitorAdapter;
import com.zendeno.core.util.support.data.ExtraData;
import com.welneria.framework.util.Counter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

public class CallTreeNode implements Tree, HierarchicalNode {
    /**
     * Uses the instance method createNode as a NodeFactory: the factory's parent argument becomes
     * the receiver, so parent.createNode(methodId, lineNr) runs, and a subclass that overrides
     * createNode decides the child's type.
     */
    public static final NodeFactory NODE_FACTORY = CallTreeNode::createNode;

    /**
     * Shared zero-length array given to every node without children; ensureCapacity treats its
     * length of 0 as the cue to jump straight to DEFAULT_CAPACITY.
     */
    private static final CallTreeNode[] EMPTY_CHILDREN = new CallTreeNode[0];
    private static final int DEFAULT_CAPACITY = 10;
    /**
     * Extra levels added to maxTrimDepth in trimTreeAt, so with maxTrimDepth 2 a node is still
     * expanded while curTrimDepth is below 5.
     */
    private static final int MAX_DEPTH_SLACK = 3;
    /**
     * Passing this as absoluteFilter lets trimTreeAt keep any child whose value exceeds -10,
     * including children with zero value and zero samples.
     */
    private static final int NO_VALUE_FILTER = -10;

    /**
     * Type byte written first by writeNode and switched on by readNode to choose CallTreeNode,
     * CounterNode or ExtendedNode.
     */
    protected static final int TYPE_SIMPLE = 0;
    protected static final int TYPE_COUNTER = 1;
    protected static final int TYPE_SPECIAL = 2;

    // matches nodes that carry neither a value nor a count
    public static final RemovalPredicate REMOVE_EMPTY = node -> node.getValue() == 0L && node.getSampleCount() == 0;

    public interface NodeFactory {
        /**
         * The parent argument lets a factory build the child from the node that will hold it, as
         * NODE_FACTORY does.
         */
        CallTreeNode create(CallTreeNode parent, long methodId, short lineNr);
    }

    public interface RemovalPredicate {
        boolean shouldBeRemoved(CallTreeNode child);
    }

    private long methodId = 0;
    private short lineNumber;
    private long value;
    private int count;
    /**
     * Capacity buffer: only indexes below childCount are live, and the array may be the shared
     * EMPTY_CHILDREN or longer than needed.
     */
    private CallTreeNode[] children = EMPTY_CHILDREN;
    private CallTreeNode parent;
    private int childCount;

    public CallTreeNode(long methodId, short lineNumber) {
        setMethodId(methodId);
        setLineNumber(lineNumber);
    }

    /**
     * Ignores null; when the array is full it grows by about half, then the child is linked back
     * to this node so getParent works.
     */
    public void addChild(CallTreeNode child) {
        if (child != null) {
            ensureCapacity(childCount + 1);
            children[childCount++] = child;
            child.parent = this;
        }
    }

    /**
     * Same as addChild, but grows through growCapacity, which adds a single slot while the array
     * holds fewer than 20, keeping the array tight on nodes with few children.
     */
    public void appendChild(CallTreeNode child) {
        if (child != null) {
            growCapacity(childCount + 1);
            children[childCount++] = child;
            child.parent = this;
        }
    }

    public CallTreeNode getParent() {
        return parent;
    }

    /**
     * replaces a child if there is one
     */
    public boolean replaceChild(CallTreeNode node, CallTreeNode child) {
        // Matches by identity and replaces only the first hit; childCount stays the same and the
        // replaced node's own parent field is left as it was.
        for (int i = 0; i < childCount; ++i) {
            if (children[i] == node) {
                children[i] = child;
                child.parent = this;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the child with the given key: clearChildren zeroes the count without shrinking
     * the array, then addChild puts the found child back at index 0. When no child matches, the
     * method returns false and leaves the children untouched.
     */
    public boolean promoteChild(long methodId, short lineNumber) {
        CallTreeNode child = findChild(methodId, lineNumber);
        if (child != null) {
            clearChildren();
            addChild(child);
            return true;
        }
        return false;
    }

    protected CallTreeNode findChild(long methodId, short lineNumber) {
        CallTreeNode child;
        for (int i = 0; i < childCount; ++i) {
            child = children[i];
            // Null slots are skipped here, unlike in findChildByKey, and the first child matching
            // both line and method id wins.
            if (child != null
                    && child.getLineNumber() == lineNumber
                    && child.getMethodId() == methodId
            ) {
                return child;
            }
        }
        return null;
    }

    public void clearChildren() {
        // Keeps the array and its capacity for reuse, whereas resetChildren also swaps in the
        // shared empty array.
        childCount = 0;
    }

    public void resetChildren() {
        childCount = 0;
        children = EMPTY_CHILDREN;
    }

    public boolean hasLeafFirstChild() {
        // Looks only at index 0, so a leaf placeholder in a later slot does not count.
        return childCount > 0 && isLeaf(children[0]);
    }

    public void readFrom(SnapshotInput in, ReadContext context) throws IOException {
        // Reads marker bytes until one is zero or negative: 1 means a nested node read
        // recursively, 2 a leaf placeholder, and any other positive byte is skipped.
        int type = in.readByte();
        while (type > 0) {
            switch (type) {
                case 1:
                    // The key starts at zero here; the child's own readKeyAndTotals fills it in
                    // after the child's subtree has been read.
                    CallTreeNode child = createNode(0, (short) 0);
                    child.readFrom(in, context);
                    addChild(child);
                    break;
                case 2:
                    addChild(createLeafNode());
                    break;
            }
            type = in.readByte();
        }

        // In this layout the key and totals follow the child list, so they can only be read after
        // all descendants.
        readKeyAndTotals(in, context);
    }

    public CallTreeNode createNode(long methodId, short lineNumber) {
        return new CallTreeNode(methodId, lineNumber);
    }

    protected CallTreeNode createLeafNode() {
        return new LeafNode();
    }

    public void writeTo(SnapshotOutput out, boolean leafFirst) throws IOException {
        // Marker 1 opens this node, the children follow in order, 0 closes the list, and then the
        // key is written; the value is appended to the key only when leafFirst is true.
        out.writeByte(1);

        CallTreeNode child;
        for (int i = 0; i < childCount; ++i) {
            child = children[i];
            child.writeTo(out, leafFirst);
        }
        out.writeByte(0);
        writeKey(out, leafFirst);
    }

    public void writeNode(SnapshotOutput out) throws IOException {
        // Preorder layout: type byte, method id, line, value, sample count and child count, then
        // each child in the same form, which readNode and readFields mirror.
        out.writeByte(getNodeType());
        out.writeMethodId(getMethodId());
        out.writeShort(getLineNumber());
        out.writeLong(getValue());
        out.writeInt(getSampleCount());
        out.writeInt(childCount);
        for (int i = 0; i < childCount; ++i) {
            children[i].writeNode(out);
        }
    }

    protected int getNodeType() {
        return TYPE_SIMPLE;
    }

    public static CallTreeNode readNode(SnapshotInput in, IdMapper idMapper, ProbeContext2 probeContext, int version) throws IOException {
        int type = in.readByte();

        // The stored method id passes through idMapper before use, so the node holds the mapped id
        // rather than the one in the stream.
        long methodId = idMapper.mapId(in.readMethodId());
        short lineNumber = in.readShort();

        CallTreeNode result;
        switch (type) {
            case TYPE_SIMPLE:
                result = new CallTreeNode(methodId, lineNumber);
                break;
            case TYPE_COUNTER:
                result = new CounterNode(methodId, lineNumber);
                break;
            case TYPE_SPECIAL:
                result = new ExtendedNode(methodId, lineNumber);
                break;
            default:
                // Any type byte other than the three type constants aborts the read.
                throw new IllegalStateException("Unexpected snapshot call tree type: " + type);
        }

        result.readFields(in, idMapper, probeContext, version);
        return result;
    }

    protected void readFields(SnapshotInput in, IdMapper idMapper, ProbeContext2 probeContext, int version) throws IOException {
        // Fields are read in writeNode's order after the type byte and key, which readNode has
        // already consumed.
        value = in.readLong();
        count = in.readInt();
        int storedChildCount = in.readInt();
        // A negative count is rejected before the loop; zero simply yields no children.
        if (storedChildCount < 0) {
            throw new IOException("Invalid snapshot call tree child count: " + storedChildCount);
        }

        childCount = 0;
        // Previous children are discarded before reading, so calling this twice does not append to
        // the old list.
        children = EMPTY_CHILDREN;
        for (int i = 0; i < storedChildCount; ++i) {
            CallTreeNode child = readNode(in, idMapper, probeContext, version);
            ensureCapacity(childCount + 1);
            children[childCount++] = child;
        }
        // Cuts the array grown by ensureCapacity down to exactly storedChildCount slots.
        trimToSize();
    }

    public int getChildCount() {
        return childCount;
    }

    public CallTreeNode getChild(int index) {
        // Only the upper bound is checked here; a negative index fails at the array access with
        // ArrayIndexOutOfBoundsException.
        if (index >= childCount) {
            throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + index);
        }
        return children[index];
    }

    public CallTreeNode findChildByKey(MethodInfo key) {
        CallTreeNode child;
        for (int i = 0; i < childCount; ++i) {
            child = children[i];
            if (child.getLineNumber() == key.getLineNumber() && key.getMethodId() == child.getMethodId()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Sums in an int, which wraps around if the children's counts together exceed
     * Integer.MAX_VALUE.
     */
    public int sumChildCounts() {
        int result = 0;
        for (int i = 0; i < childCount; ++i) {
            result += children[i].getSampleCount();
        }
        return result;
    }

    public long sumChildValues() {
        long result = 0;
        for (int i = 0; i < childCount; ++i) {
            result += children[i].getValue();
        }
        return result;
    }

    /**
     * Live view over this node's children: it reads children and childCount on each call, so
     * removals made through it or through the node show up immediately.
     */
    private class ChildIterator implements Iterator {
        private int index = 0;

        @Override
        public boolean hasNext() {
            return index != childCount;
        }

        @Override
        public Object next() {
            try {
                // ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException, so
                // reading past the array's end is reported as NoSuchElementException, as the
                // Iterator contract expects.
                return children[index++];
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // Steps back to the element last returned and shifts the tail left over it, so the
            // next call to next returns the former successor. With children A, B, C and B just
            // returned, index goes from 2 to 1, C moves into slot 1, childCount drops to 2 and
            // slot 2 is nulled.
            --index;
            if (index < 0 || index >= childCount) {
                throw new IndexOutOfBoundsException(index + ", " + childCount);
            }

            int len = childCount - index - 1;
            if (len > 0) {
                System.arraycopy(children, index + 1, children, index, len);
            }
            --childCount;
            children[childCount] = null;
        }
    }

    public Iterator<? extends CallTreeNode> childIterator() {
        return new ChildIterator();
    }

    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_ITERATOR;
    }

    /**
     * Shared iterator for nodes without payloads: hasNext is false, next returns null instead of
     * throwing, and remove does nothing.
     */
    protected static final Iterator<Payload> EMPTY_ITERATOR = new Iterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Payload next() {
            return nextPayload();
        }

        public Payload nextPayload() {
            return null;
        }

        @Override
        public void remove() {
        }
    };

    public int getPayloadCount() {
        return 0;
    }

    public List<Annotation> getAnnotations() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    public void onChildAttached(CallTreeNode requestNode) {
    }

    public boolean containsMatch(Predicate<CallTreeNode> predicate) {
        // A single-element array lets the anonymous visitor set the flag. Once it is true, isDone
        // halts the rest of the walk, and preVisit returning false skips the matching node's
        // subtree.
        final boolean[] result = {false};
        visit(new VisitorAdapter<CallTreeNode>() {
            @Override
            public boolean isDone() {
                return result[0];
            }

            public boolean testNode(CallTreeNode node) {
                if (predicate.test(node)) {
                    result[0] = true;
                    return false;
                }
                return true;
            }

            @Override
            public boolean preVisit(CallTreeNode node) {
                return testNode(node);
            }
        });
        return result[0];
    }

    public void visit(TreeVisitor<CallTreeNode> visitor) {
        visitRecursive(visitor);
    }

    protected boolean visitRecursive(TreeVisitor<CallTreeNode> visitor) {

        // The boolean result tells the parent whether to unlink this node. When the visitor is
        // done or preVisit declines, this node's children and postVisit are skipped and the node
        // is kept.
        if (visitor.isDone() || !visitor.preVisit(this)) {
            return false;
        }

        for (Iterator<? extends CallTreeNode> it = childIterator(); it.hasNext(); ) {
            CallTreeNode child = it.next();
            if (child.visitRecursive(visitor)) {
                // Removal goes through ChildIterator.remove, which shifts the remaining children
                // so that the loop continues with the next one.
                it.remove();
            }
        }

        visitor.postVisit(this);
        return visitor.postVisitShouldRemove(this);
    }

    public String toString() {
        return methodId + " (" + lineNumber + "): " + getValue() + " us, " + getSampleCount();
    }

    public String formatTree(final MethodTable table) {
        final StringBuffer out = new StringBuffer();
        visit(new VisitorAdapter<CallTreeNode>() {
            // Indent grows by three spaces per level in preVisit and shrinks back in postVisit:
            // the root line has no indent, its children three spaces and grandchildren six.
            private int depth = 0;

            public boolean enterNode(CallTreeNode node) {
                out.append(" ".repeat(depth));
                out.append(node.formatNode(table, depth));
                out.append("\n");
                depth += 3;
                return true;
            }

            public void exitNode(CallTreeNode node) {
                depth -= 3;
            }

            public void postVisit(CallTreeNode node) {
                exitNode(node);
            }

            @Override
            public boolean preVisit(CallTreeNode node) {
                return enterNode(node);
            }
        });
        return out.toString();
    }

    public boolean isEmptyLeaf() {
        // True only for a childless node with method id 0 and zero totals, which is how a fresh
        // LeafNode looks.
        return getChildCount() == 0
                && getMethodId() == 0
                && getValue() == 0
                && getSampleCount() == 0;
    }


    /*
     * < ProfilingValue >
     */

    @Override
    public Descriptor getDescriptor(Connection connection) {
        // Throws ClassCastException unless the connection is a ConnectionDescriptors.
        return ((ConnectionDescriptors) connection).descriptorFor(getMethodId());
    }

    @Override
    public short getLineNumber() {
        return lineNumber;
    }

    @Override
    public long getValue() {
        return value;
    }

    public long getTotalValue() {
        return value;
    }

    @Override
    public int getCount() {
        return getSampleCount();
    }


    /*
     * < Tree >
     */

    @Override
    public Iterator<Tree> children() {
        return new ChildIterator();
    }

    @Override
    public Iterator<Tree> iterator() {
        // Each call returns a fresh live child iterator, which lets for-each loops such as the one
        // in findOrCreateNamed walk the children.
        return children();
    }


    /*
     * < Comparable >
     */

    @Override
    public int compareTo(Object obj) {
        return compareValue((ProfilingValue) obj);
    }

    public int compareValue(ProfilingValue pv) {
        // Arguments are swapped so that larger values sort first: this node at 5 against another
        // at 10 gives Long.compare(10, 5) = 1, placing this node after the other.
        return Long.compare(pv.getValue(), getValue());
    }

    /*
     * < HierarchicalNode >
     */

    @Override
    public HierarchicalNode getParentNode() {
        return getParent();
    }


    /*
     * self maintenance
     */

    public void trimToSize() {
        // Only ever shrinks the array, and a childless node goes back to the shared empty array
        // instead of a fresh zero-length one.
        if (children.length > childCount) {
            if (childCount == 0) {
                children = EMPTY_CHILDREN;
            } else {
                children = Arrays.copyOf(children, childCount);
            }
        }
    }

    public void allocateChildren(int childCount) {
        // Replaces the array without copying and leaves childCount as it is, so it expects
        // childCount to be 0; trimTreeAt calls it only on a freshly created node. An argument of
        // zero keeps the current array.
        if (childCount != 0) {
            children = new CallTreeNode[childCount];
        }
    }

    void ensureCapacity(int minCapacity) {
        int oldCapacity = this.children.length;
        if (minCapacity > oldCapacity) {
            Object oldData[] = this.children;
            // Growth is by about half: 0 jumps to 10, 10 becomes 16 and 16 becomes 25; if the
            // result is still below minCapacity, minCapacity is used.
            int newCapacity = (oldCapacity == 0) ? DEFAULT_CAPACITY : oldCapacity * 3 / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            this.children = new CallTreeNode[newCapacity];
            // Only the live slots are copied, so anything beyond childCount is dropped.
            System.arraycopy(oldData, 0, this.children, 0, childCount);
        }
    }

    // grows by one slot below 20 slots, by 20 percent above
    void growCapacity(int minCapacity) {
        int oldCapacity = this.children.length;
        if (minCapacity > oldCapacity) {
            Object oldData[] = this.children;
            // Below 20 slots each growth adds one slot, so 0 becomes 1 and 5 becomes 6; from 20
            // upward, 20 becomes 25 and 50 becomes 61.
            int newCapacity = (oldCapacity < 20) ? oldCapacity + 1 : ((int) (oldCapacity * 1.2)) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            this.children = new CallTreeNode[newCapacity];
            System.arraycopy(oldData, 0, this.children, 0, childCount);
        }
    }

    public void removeChild(CallTreeNode child) {
        // Matches by identity, on direct children only; every slot holding that exact object is
        // removed.
        removeChildrenIf(c -> child == c, false);
    }

    public void removeChildrenIf(RemovalPredicate predicate, boolean recursive) {
        // Compacts in place: after a removal i stays put, because the next child has shifted into
        // slot i. When recursion is requested it goes only into children that are kept; null slots
        // are skipped and left in place.
        for (int i = 0; i < childCount; ) {
            CallTreeNode child = children[i];
            if (child != null && predicate.shouldBeRemoved(child)) {
                int len = childCount - i - 1;
                if (len > 0) {
                    System.arraycopy(children, i + 1, children, i, len);
                }
                --childCount;
                children[childCount] = null;
            } else {
                if (recursive && child != null) {
                    child.removeChildrenIf(predicate, true);
                }
                ++i;
            }
        }
    }


    /*
     * tree utilities
     */

    public CallTreeNode copyNode(CallTreeNode node, boolean recursive, NodeFactory nodeFactory) {
        // Adds node into this node's children, merging it with a child of the same key or name
        // rather than duplicating it; the returned node is the target inside this tree.
        CallTreeNode theNode;
        if (node instanceof NamedNode) {
            // reuse an existing named child with the same name as copy target
            theNode = findOrCreateNamed((NamedNode) node);
        } else {
            // normalizeLine folds special lines to -5 before the lookup, so source children of one
            // method at lines -10 and -20 merge into a single copy.
            theNode = getOrAppendChild(
                    new MethodInfo(node.getMethodId(), normalizeLine(node.getLineNumber())),
                    nodeFactory
            );
        }
        // Totals are added, not copied, so copying the same node twice doubles the target's value
        // and count.
        theNode.addTotalsFrom(node);

        if (recursive) {
            for (int i = 0; i < node.getChildCount(); ++i) {
                theNode.copyNode(node.getChild(i), true, nodeFactory);
            }
        }

        return theNode;
    }

    public CallTreeNode mergeNode(CallTreeNode node, NodeFactory nodeFactory) {
        // Unlike copyNode, this transfers no totals and uses the line number as is, without
        // normalizeLine.
        if (node instanceof NamedNode) {
            CallTreeNode namedNode = findOrCreateNamed((NamedNode) node);
            return namedNode;
        } else {
            return getOrAppendChild(node.getNodeKey(), nodeFactory);
        }
    }

    private CallTreeNode findOrCreateNamed(NamedNode source) {
        // Scans the children through this node's Iterable view and returns the first NamedNode
        // with an equal name; Objects.equals lets a null name match a null name. Without a match,
        // a new NamedNode is attached through addChild.
        String name = source.getName();
        for (Tree tree : this) {
            if (tree instanceof NamedNode && Objects.equals(name, ((NamedNode) tree).getName())) {
                return (CallTreeNode) tree;
            }
        }

        NamedNode root = new NamedNode(name);
        addChild(root);
        return root;
    }


    public CallTreeNode getOrAddChild(MethodInfo key, NodeFactory nodeFactory) {
        // Looks the child up by key; when it is absent, the factory creates it and appendChild
        // attaches it with one-slot growth.
        CallTreeNode child = findChildByKey(key);
        if (child == null) {
            child = nodeFactory.create(this, key.getMethodId(), key.getLineNumber());
            appendChild(child);
        }
        return child;
    }

    public CallTreeNode getOrAppendChild(MethodInfo key, NodeFactory nodeFactory) {
        // Same lookup as getOrAddChild, but a new child is attached with addChild and its faster
        // growth.
        CallTreeNode child = findChildByKey(key);
        if (child == null) {
            child = nodeFactory.create(this, key.getMethodId(), key.getLineNumber());
            addChild(child);
        }
        return child;
    }


    public CallTreeNode trimTree(int absoluteFilter, CallTreeNode diffNode, int relativeFilter, int maxTrimDepth) {
        // Builds and returns a new tree; this node and its descendants are only read, and depth
        // counting starts at zero.
        return trimTreeAt(absoluteFilter, diffNode, relativeFilter, maxTrimDepth, 0);
    }

    // absoluteFilter of -1 also gets 0-values, -10 is no value filter
    // relativeFilter is * 1000.
    // maxTrimDepth is -1, if not limited
    private CallTreeNode trimTreeAt(int absoluteFilter, CallTreeNode diffNode, int relativeFilter, int maxTrimDepth, int curTrimDepth) {
        // The copy is made with createNode, so a subclass keeps its own node type, and it starts
        // with this node's value and count.
        CallTreeNode trimmedNode = createNode(getMethodId(), getLineNumber());
        trimmedNode.copyTotals(this);
        // This node is expanded when depth is unlimited, or when curTrimDepth is under
        // maxTrimDepth plus MAX_DEPTH_SLACK and the node holds at least relativeFilter per mille
        // of its parent's value. A root or a zero-valued parent passes the share test. Example:
        // parent 2000 and node 150 give 150 * 1000 / 2000 = 75, which passes a relativeFilter of
        // 50.
        if (maxTrimDepth == -1
                || (curTrimDepth < (MAX_DEPTH_SLACK + maxTrimDepth)
                && (getParent() == null
                || getParent().getValue() == 0
                || getValue() * 1000 / getParent().getValue() >= relativeFilter))) {
            if (diffNode == null) {
                // This runs only without a diff tree. A node with exactly one child above the
                // filter takes no depth step of its own; instead the limit shrinks by one. Any
                // other node advances curTrimDepth.
                CallTreeNode singleChild = findSingleChildAbove(absoluteFilter);
                if (singleChild != null) {
                    // The > 0 guard stops the limit at zero, since -1 would switch depth limiting
                    // off.
                    if (maxTrimDepth > 0) {
                        --maxTrimDepth;
                    }
                } else {
                    ++curTrimDepth;
                }
            }
            boolean nodesCopied = false;
            for (int i = 0; i < childCount; ++i) {
                CallTreeNode child = children[i];
                // A child must exceed absoluteFilter. For -10, or for any filter of 0 or more,
                // that test alone decides; for other negative filters such as -1, a child must
                // also have samples or a positive value, so -1 keeps a zero-valued child only when
                // it was sampled.
                if (child.getValue() > absoluteFilter
                        && (absoluteFilter == NO_VALUE_FILTER
                        || absoluteFilter >= 0
                        || child.getSampleCount() > 0
                        || child.getValue() > 0)
                ) {
                    CallTreeNode diffChild = null;
                    if (diffNode != null) {
                        // The diff child is matched by exact key, and recursion continues with it
                        // even when it is null.
                        diffChild = diffNode.findChildByKey(child.getNodeKey());
                    }
                    if (!nodesCopied) {
                        // Allocated lazily so that a node with no surviving children keeps the
                        // shared empty array; the capacity is the full original child count even
                        // if fewer children survive.
                        trimmedNode.allocateChildren(childCount);
                        nodesCopied = true;
                    }
                    trimmedNode.addChild(child.trimTreeAt(absoluteFilter, diffChild, relativeFilter, maxTrimDepth, curTrimDepth));
                }
            }
        } else {
            // Past the depth limit or below the relative share, children are not copied; a single
            // LeafNode placeholder stands in for them when any child exceeds the filter.
            if (hasValueAbove(absoluteFilter)) {
                trimmedNode.allocateChildren(1);
                trimmedNode.addChild(createLeafNode());
            }
        }

        return trimmedNode;
    }


    private boolean hasValueAbove(int absoluteFilter) {
        // With a zero filter any child counts, even one whose value is zero; otherwise a child
        // must exceed the filter.
        if (absoluteFilter == 0) {
            return getChildCount() > 0;
        }

        for (int i = 0; i < childCount; ++i) {
            if (children[i].getValue() > absoluteFilter) {
                return true;
            }
        }
        return false;
    }

    private CallTreeNode findSingleChildAbove(int absoluteFilter) {
        CallTreeNode singleChild = null;
        int matches = 0;
        for (int i = 0; i < childCount; ++i) {
            CallTreeNode child = children[i];
            if (child.getValue() > absoluteFilter) {
                singleChild = child;
                ++matches;
            }
        }
        // Returns null both for no match and for two or more matches, so the caller learns whether
        // exactly one child passes the filter.
        return matches == 1 ? singleChild : null;
    }

    public static boolean isSpecialLine(short lineNumber) {
        // Inclusive range: -4 and -505 are special, while -3 and -506 are not.
        return lineNumber >= -505 && lineNumber <= -4;
    }

    public static short normalizeLine(short lineNumber) {
        if (isSpecialLine(lineNumber)) {
            // Every special line collapses to -5, so -100 becomes -5 while 12 and -3 are returned
            // unchanged.
            return -5;
        }
        return lineNumber;
    }


    /*
     * data carriers
     */

    public MethodInfo getNodeKey() {
        // Builds a new MethodInfo on each call from the current method id and line.
        return new MethodInfo(methodId, lineNumber);
    }

    @Override
    public long getMethodId() {
        return methodId;
    }

    public int getSampleCount() {
        return count;
    }

    public ExtraData getExtraData() {
        return null;
    }

    public boolean hasExtraData() {
        return false;
    }

    public void subtractTotals(CallTreeNode node) {
        // Accepts any result, including negative totals when node holds more than this one.
        value -= node.getValue();
        count -= node.getSampleCount();
    }

    public boolean matchesKey(MethodInfo key) {
        return getMethodId() == key.getMethodId() && getLineNumber() == key.getLineNumber();
    }

    public boolean matchesNode(CallTreeNode node) {
        return getMethodId() == node.getMethodId() && getLineNumber() == node.getLineNumber();
    }

    public boolean containsNode(CallTreeNode node) {
        return false;
    }

    public void writeKey(SnapshotOutput out, boolean leafFirst) throws IOException {
        // Writes only the method id and line, plus the value when leafFirst is true; the sample
        // count is not part of this key.
        out.writeMethodId(getMethodId());
        out.writeShort(getLineNumber());
        if (leafFirst) {
            out.writeLong(getValue());
        }
    }

    public void addTotals(long value, int count) {
        addValue(value);
        addCount(count);
    }

    public void addTotalsFrom(CallTreeNode node) {
        value += node.getValue();
        count += node.getSampleCount();
    }

    public void scaleTotals(double factor) {
        // The compound assignment casts the product back, truncating toward zero: value 7 with
        // factor 0.5 becomes 3, and the int count does the same.
        value *= factor;
        count *= factor;
    }

    public void addValue(long value) {
        this.value += value;
    }

    public void subtractValue(long value) {
        this.value -= value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void subtractCount(int count) {
        this.count -= count;
    }

    public void addCount(int count) {
        this.count += count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void copyTotals(CallTreeNode node) {
        setValue(node.getValue());
        setCount(node.getSampleCount());
    }

    public void resetTotals() {
        value = 0;
        count = 0;
    }

    public void setLineNumber(short lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    protected boolean isLeafNode() {
        return false;
    }

    public void readKeyAndTotals(SnapshotInput in, ReadContext readContext) throws IOException {
        // Reads in the order method id, line, value, count. The method id is taken as stored, with
        // no IdMapper step as in readNode.
        methodId = in.readMethodId();
        lineNumber = in.readShort();
        value = in.readLong();

        count = in.readInt();
        // negative counts are clamped to the largest int
        if (count < 0) {
            count = Integer.MAX_VALUE;
        }
    }

    public String formatNode(MethodTable table, int i) {
        // Falls back to toString when there is no table or the method is not found; the depth
        // argument is passed on, but formatNodeWith here does not use it.
        CallInfo mi = table != null ? table.findMethod(getMethodId()) : null;
        return mi == null ? toString() : formatNodeWith(mi, i);
    }

    protected String formatNodeWith(CallInfo mi, int i) {
        return mi.getClassName() + "." + mi + mi.getMethodSignature()
                + " (" + lineNumber + "): " + getValue() + " us, " + getSampleCount();
    }

    public static boolean isLeaf(CallTreeNode child) {
        // Null-safe test: a null child counts as not a leaf.
        return child != null && child.isLeafNode();
    }

    public void collectRecords(List<Annotation> result) {
    }

    public void scaleAll(final double factor) {
        // Scaling happens in postVisit, so every descendant is scaled before the node itself.
        visit(new VisitorAdapter<CallTreeNode>() {
            public void scaleNode(CallTreeNode node) {
                node.scaleTotals(factor);
            }

            public void postVisit(CallTreeNode node) {
                scaleNode(node);
            }
        });
    }


    /*
     * other utilities
     */
    public CallTreeNode findByPath(List<MethodInfo> path) {
        // Follows the path one key at a time from this node and returns null as soon as a key has
        // no matching child; an empty path returns this node.
        CallTreeNode node = this;
        Iterator<MethodInfo> it = path.iterator();
        while (node != null && it.hasNext()) {
            MethodInfo key = it.next();
            node = node.findChild(key.getMethodId(), key.getLineNumber());
        }
        return node;
    }

    public static <T> Iterable<T> asIterable(final Iterator<T> it) {
        // The Iterable hands out the same iterator every time, so it can be looped over once; a
        // second loop finds it already exhausted.
        return () -> it;
    }


    /*
     * leaf node
     */

    public static class LeafNode extends CallTreeNode {
        public LeafNode() {
            super(0, (short) 0);
        }

        @Override
        public boolean isLeafNode() {
            return true;
        }

        /*
         * < Comparable >
         */

        @Override
        public int compareTo(Object obj) {
            return super.compareValue((ProfilingValue) obj);
        }


        /*
         * < HierarchicalNode >
         */

        @Override
        public HierarchicalNode getParentNode() {
            return super.getParent();
        }
    }

    public static void propagateTotals(CallTreeNode callTreeNode) {
        // Breadth-first walk in which each node with nonzero totals adds its own value and count
        // to every ancestor. Parents are handled before their children, so a parent passes up only
        // its own numbers and each descendant is counted once. Example: root 0, child A 2 and
        // grandchild B 3 leave A at 5 and the root at 5.
        Deque<CallTreeNode> queue = new ArrayDeque<CallTreeNode>();
        queue.add(callTreeNode);

        while(!queue.isEmpty()) {
            CallTreeNode node = queue.removeFirst();
            if (node.getSampleCount() != 0 || node.getValue() != 0) {
                CallTreeNode parent = node.getParent();
                while (parent != null) {
                    parent.addTotals(node.getValue(), node.getSampleCount());
                    parent = parent.getParent();
                }
            }
            Iterator<? extends CallTreeNode> children = node.childIterator();
            while (children.hasNext()) {
                queue.addLast(children.next());
            }
        }
    }

    public long countNodes() {
        // Counts each node whose postVisit runs, this node included, and returns the Counter
        // result as a long.
        final Counter counter = new Counter();
        VisitorAdapter<CallTreeNode> visitor = new VisitorAdapter<CallTreeNode>() {
            @Override
            public void postVisit(CallTreeNode node) {
                super.postVisit(node);
                counter.increment();
            }
        };
        visit(visitor);
        return counter.get();
    }
}
