/*
 * Builds and edits call trees in which each node holds a method id, a line number, an accumulated
 * value and a hit count, plus a growable array of children that link back to their parent. Trees
 * are read from a byte-marker stream by readChildren and written by writeTree. copyTree merges
 * nodes by key, removeMatching and pruneTree drop or cut branches, and propagateTotals adds node
 * figures into their ancestors. Traversal goes through accept and visitNode, where a visitor can
 * stop early, skip a subtree, or have a child removed through NodeIterator after its postVisit.
 * TerminalNode marks a place where children were cut off or where the stream signalled them.
 */
package com.zendeno.core.model;

import com.welneria.framework.classfile.MutableLong;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.connection.ServerConnection;
import com.zendeno.core.execution.ExecutionNode;
import com.zendeno.core.snapshot.SnapshotLookup;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

public class CallTreeNode2 implements Tree, StackFrame, Comparable {
    /**
     * An unbound reference to the instance method createNode: factory.create(parent, id, line)
     * calls parent.createNode(id, line), so a subclass that overrides createNode decides the type
     * of child nodes made through this factory.
     */
    public static final NodeFactory FACTORY = CallTreeNode2::createNode;
    private static final CallTreeNode2[] EMPTY_ARRAY = new CallTreeNode2[0];
    private static final int DEFAULT_CAPACITY = 10;
    private static final int GROWTH_FACTOR = 3;
    private static final int SENTINEL_VALUE = -10;

    /**
     * Only the first childCount slots are live; the slots after them may be null or may still hold
     * stale references after clearChildren.
     */
    private CallTreeNode2[] children = EMPTY_ARRAY;
    private int childCount;
    private CallTreeNode2 parent;
    private long methodId=0;
    private short lineNumber;
    private long value;
    private int count;

    /**
     * Matches nodes whose value and hit count are both zero, for use with removeMatching to strip
     * empty branches.
     */
    public static final NodeFilter EMPTY_FILTER = new NodeFilter() {
        public boolean shouldBeRemoved(CallTreeNode2 node) {
            return node.getValue() == 0 && node.getHitCount() == 0;
        }
    };


    public CallTreeNode2(long methodId, short lineNumber) {
        setMethodId(methodId);
        setLineNumber(lineNumber);
    }

    /**
     * Grows the array by the 1.5x rule in ensureCapacity and sets the child's parent link. A null
     * node is ignored.
     */
    public void appendChild(CallTreeNode2 node) {
        if (node != null) {
            ensureCapacity(childCount + 1);
            children[childCount++] = node;
            node.parent=this;
        }
    }

    /**
     * Same as appendChild, but grows the array by ensureCapacityLarge, which adds one slot at a
     * time while the array is small and so wastes less memory on nodes with few children.
     */
    public void attachChild(CallTreeNode2 node) {
        if (node != null) {
            ensureCapacityLarge(childCount + 1);
            children[childCount++] = node;
            node.parent=this;
        }
    }

    public CallTreeNode2 getParent() {
        return parent;
    }

    /**
     * Swaps by identity in the same slot, so child order is kept. The old node's parent link is
     * left unchanged. A null newNode throws once a match is found.
     */
    public boolean replaceChild(CallTreeNode2 node, CallTreeNode2 newNode) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == node) {
                children[i] = newNode;
                newNode.parent = this;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the child matching both the id and the line. After clearChildren, appendChild
     * writes it back into slot 0. Returns false and leaves the children unchanged if there is no
     * match.
     */
    public boolean selectChild(long methodId, short lineNumber) {
        CallTreeNode2 child= findChild(methodId, lineNumber);
        if (child != null) {
            clearChildren();
            appendChild(child);
            return true;
        }
        else {
            return false;
        }
    }

    protected CallTreeNode2 findChild(long methodId, short lineNumber) {
        for (int i=0; i<childCount; ++i) {
            if (children[i] != null) {
                if (children[i].getLineNumber() == lineNumber && children[i].getTime() == methodId) {
                    return (CallTreeNode2) children[i];
                }
            }
        }

        return null;
    }

    /**
     * Only resets the count. The array and its old references are kept for reuse, unlike
     * resetChildren, which also drops the array.
     */
    public void clearChildren() {
        childCount = 0;
    }

    public void resetChildren() {
        childCount = 0;
        children = EMPTY_ARRAY;
    }

    /**
     * Looks only at slot 0, where pruneTree puts the terminal marker when it cuts off a node.
     */
    public boolean hasTerminalChild() {
        return childCount > 0 && isTerminalNode(children[0]);
    }

    /**
     * Stream format: marker 1 starts a nested node that is read recursively, marker 2 adds a
     * terminal child, and a marker of 0 or below ends the child list, after which this node's own
     * fields follow. Other positive markers are skipped. Example: bytes 1,[child],2,0 then fields
     * give one full child and one terminal.
     */
    public void readChildren(DataReader response, Connection connection) throws IOException {
        byte b = response.readByte();
        while (b > 0) {
            switch (b) {
                case 1:
                    CallTreeNode2 newNode= createNode(0, (short)0);
                    newNode.readChildren(response, connection);
                    appendChild(newNode);
                    break;
                case 2:
                    appendChild(newTerminalNode());
                    break;
            }
            b = response.readByte();
        }
        readFields(response, connection);
    }

    public CallTreeNode2 createNode(long address, short lineNumber) {
        return new CallTreeNode2(address, lineNumber);
    }

    protected CallTreeNode2 newTerminalNode() {
        return new TerminalNode();
    }

    /**
     * Writes the 1 marker that the parent's readChildren loop consumes, then each child, the 0
     * terminator, and finally this node's header.
     */
    public void writeTree(AgentDataOutput response, boolean writeSelfTime) throws IOException {
        response.writeByte((byte)1);
        for (int i=0; i<childCount; ++i) {
            children[i].writeTree(response, writeSelfTime);
        }
        response.writeByte((byte)0);
        writeHeader(response, writeSelfTime);
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    public CallTreeNode2 getChild(int i) {
        if (i >= childCount) {
            throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + i);
        }
        return children[i];
    }

    public CallTreeNode2 findChildByKey(ObjectLocation key) {
        for (int i=0; i<childCount; ++i) {
            final CallTreeNode2 node = children[i];
            if ((node.getLineNumber() == key.getLineNumber()) && (key.getAddress() == node.getTime())) {
                return node;
            }
        }

        return null;
    }

    public int sumCounts() {
        int count=0;
        for (int i=0; i<childCount; ++i) {
            count += children[i].getHitCount();
        }
        return count;
    }

    public long sumValues() {
        long value = 0;
        for (int i=0; i<childCount; ++i) {
            value += children[i].getValue();
        }
        return value;
    }

    public Iterator<? extends CallTreeNode2> childIterator() {
        return new NodeIterator();
    }

    @Override
    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_PAYLOADS;
    }

    @Override
    public int getPayloadCount() {
        return 0;
    }

    public List<PayloadEntry> getEntries() {
        return null;
    }

    public void onChildRemoved(CallTreeNode2 node) {
    }

    /**
     * A one-element array lets the anonymous visitor set the flag. On a match, preVisit returns
     * false so that subtree is skipped, and isDone then stops every later visit.
     */
    public boolean containsMatch(final Predicate<CallTreeNode2> predicate) {
        final boolean[] found = new boolean[1];
        accept(new TreeVisitor() {
            @Override
            public boolean isDone() {
                return found[0];
            }

            @Override
            public boolean preVisit(Object t) {
                return matches((CallTreeNode2) t);
            }

            public boolean matches(CallTreeNode2 node) {
                if (predicate.test(node)) {
                    found[0] = true;
                    return false;
                }
                return true;
            }
        });
        return found[0];
    }

    public void accept(NodeVisitor<CallTreeNode2> visitor) {
        visitNode(visitor);
    }

    /**
     * Returns whether the parent should remove this node. The parent acts on that through the
     * child iterator, which shifts the array in place, so removal during a walk does not skip a
     * sibling. A node skipped by isDone or preVisit is never removed and gets no postVisit.
     */
    protected boolean visitNode(NodeVisitor<CallTreeNode2> visitor) {
        if (!visitor.isDone() && visitor.preVisit(this)) {
            Iterator<? extends CallTreeNode2> childIterator = childIterator();
            while (childIterator.hasNext()) {
                if (childIterator.next().visitNode(visitor)) {
                    childIterator.remove();
                }
            }
            visitor.postVisit(this);
            return visitor.postVisitShouldRemove(this);
        }
        return false;
    }

    @Override
    public String toString() {
        return methodId + " (" + lineNumber + "): " + getValue() + " us, "
            + getHitCount();
    }

    /**
     * Builds one line per node, with the indent growing by three spaces per level. enter raises
     * the depth before the children are visited and leave lowers it afterwards.
     */
    public String describe(final SnapshotLookup lookup) {
        final StringBuffer buffer = new StringBuffer();
        accept(new TreeVisitor() {
            private int depth = 0;
            public boolean enter(CallTreeNode2 node) {
                buffer.append(" ".repeat(depth));
                buffer.append(node.describe(lookup, depth));
                buffer.append("\n");
                depth += 3;
                return true;
            }

            public void leave(CallTreeNode2 node) {
                depth -= 3;
            }

            @Override
            public boolean preVisit(Object t) {
                return enter((CallTreeNode2) t);
            }

            @Override
            public void postVisit(Object t) {
                leave((CallTreeNode2) t);
            }
        });
        return buffer.toString();
    }

    public boolean isEmpty() {
        // getTime returns the method id, so a node counts as empty only when it also has id 0.
        return getChildCount() == 0 && getTime() == 0 && getValue() == 0 && getHitCount() == 0;
    }

    public Descriptor getDescriptor(Connection connection) {
        // Casts the connection, so it needs a ServerConnection; any other implementation throws
        // ClassCastException.
        return ((ServerConnection)connection).getDescriptorById(getTime());
    }

    @Override
    public short getLineNumber() {
        return lineNumber;
    }

    @Override
    public Iterator<Tree> children() {
        return new NodeIterator();
    }

    @Override
    public long getValue() {
        return value;
    }

    public long getRawValue() {
        return value;
    }

    public int getCount() {
        return getHitCount();
    }


    @Override
    public Iterator<Tree> iterator() {
        return children();
    }

    /**
     * The arguments are reversed, so larger values sort first. For example, this node at 5 against
     * another at 9 gives a positive result, so the node with 9 comes first.
     */
    public int compareValue(ProfilingValue other) {
        return Long.compare(other.getValue(), getValue());
    }

    /**
     * Shrinks the array to exactly childCount slots, or shares EMPTY_ARRAY when there are no
     * children.
     */
    public void trimToSize() {
        if (children.length > childCount) {
            if (childCount == 0) {
                this.children = EMPTY_ARRAY;
            }
            else {
                this.children = Arrays.copyOf(children, childCount);
            }
        }
    }

    /**
     * Replaces the array without copying and leaves childCount unchanged, so it is called on a
     * node with no children yet, as pruneTree does right after createNode. A size of 0 keeps the
     * current array.
     */
    public void reserveChildren(int childCount) {
        if (childCount != 0) {
            this.children = new CallTreeNode2[childCount];
        }
    }

    /**
     * Growth starts at 10 from empty, then goes to old*3/2+1: 10 to 16, then 16 to 25. If that is
     * still too small, minCapacity is used.
     */
    void ensureCapacity(int minCapacity) {
        int oldCapacity = children.length;
        if (minCapacity > oldCapacity) {
            CallTreeNode2[] oldData = children;
            int newCapacity = (oldCapacity == 0)
                ? DEFAULT_CAPACITY
                : ((oldCapacity * GROWTH_FACTOR) / 2) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            children = new CallTreeNode2[newCapacity];
            System.arraycopy(oldData, 0, children, 0, childCount);
        }
    }

    /**
     * Below 20 slots it grows by one, for example 3 to 4. From 20 it grows to old*1.2+1, for
     * example 20 to 25.
     */
    void ensureCapacityLarge(int minCapacity) {
        int oldCapacity = children.length;
        if (minCapacity > oldCapacity) {
            CallTreeNode2[] oldData = children;
            int newCapacity =  (oldCapacity < 20)
                ? oldCapacity + 1
                : (int)(oldCapacity * 1.2) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            children = new CallTreeNode2[newCapacity];
            System.arraycopy(oldData, 0, children, 0, childCount);
        }
    }

    public interface NodeFilter {
        boolean shouldBeRemoved(CallTreeNode2 node);
    }

    public void removeChild(CallTreeNode2 node) {
        removeMatching(new NodeFilter() {
            public boolean shouldBeRemoved(CallTreeNode2 child) {
                return (node == child);
            }
        }, false);
    }

    /**
     * Compacts in place: after a removal, i is not advanced, because the next child has shifted
     * into slot i. Only kept children are searched when recursive is set. Null slots are kept and
     * skipped.
     */
    public void removeMatching(NodeFilter filter, boolean recursive) {
        for (int i=0; i<childCount;) {
            CallTreeNode2 node = children[i];
            if (node == null || !filter.shouldBeRemoved(node)) {
                if (recursive && (node != null)) {
                    node.removeMatching(filter, true);
                }
                i++;
            }
            else {
                int numMoved = childCount - i - 1;
                if (numMoved > 0) {
                    System.arraycopy(children, i + 1, children, i,
                        numMoved);
                }
                // Clears the vacated last slot so the array holds no reference to the removed
                // node.
                children[--childCount] = null; // Let gc do it's work
            }
        }

    }

    /**
     * Merges the source into this node's children rather than cloning it. A matching child is
     * reused and has the source's value and count added to it. Lines in the synthetic range are
     * folded to -5 first, so all such lines from one method merge into one child.
     */
    public CallTreeNode2 copyTree(CallTreeNode2 source, boolean copyChildren, CallTreeNode2.NodeFactory factory) {
        CallTreeNode2 node = (source instanceof ExecutionNode) ? findOrAppendExecutionNode((ExecutionNode)source) : findOrAppendChild(new ObjectLocation(source.getTime(), normalizeLine(source.getLineNumber())), factory);
        node.accumulate(source);
        if (copyChildren) {
            for (int i=0; i<source.getChildCount(); ++i) {
                CallTreeNode2 sourceChild = source.getChild(i);
                node.copyTree(sourceChild, true, factory);
            }
        }
        return node;
    }

    public CallTreeNode2 copyNode(CallTreeNode2 source, NodeFactory factory) {
        return  (source instanceof ExecutionNode) ? findOrAppendExecutionNode((ExecutionNode)source) : findOrAppendChild(source.getKey(), factory);
    }

    /**
     * ExecutionNode children are matched by name instead of by id and line. A new ExecutionNode is
     * created with only the name, and copyTree then adds the figures.
     */
    private CallTreeNode2 findOrAppendExecutionNode(ExecutionNode node) {
        String name = node.getName();
        for (Tree childNode: this) {
            if ((childNode instanceof ExecutionNode) && Objects.equals(name, ((ExecutionNode)childNode).getName())) {
                return (CallTreeNode2)childNode;
            }
        }
        node = new ExecutionNode(name);
        appendChild(node);
        return node;
    }

    /**
     * Same lookup as findOrAppendChild, but a new child goes through attachChild and its tighter
     * array growth.
     */
    public CallTreeNode2 findOrAttachChild(ObjectLocation key, CallTreeNode2.NodeFactory factory) {
        CallTreeNode2 child = findChildByKey(key);
        if (child == null) {
            child = factory.create(this, key.getAddress(), key.getLineNumber());
            attachChild(child);
        }
        return child;
    }

    public CallTreeNode2 findOrAppendChild(ObjectLocation key, CallTreeNode2.NodeFactory factory) {
        CallTreeNode2 child = findChildByKey(key);
        if (child == null) {
            child = factory.create(this, key.getAddress(), key.getLineNumber());
            appendChild(child);
        }
        return child;
    }

    public CallTreeNode2 pruneTree(int threshold, CallTreeNode2 treeToPrune, int thresholdPermille, int maxLevelsBelowThreshold) {
        return pruneTree(threshold, treeToPrune, thresholdPermille, maxLevelsBelowThreshold, 0);
    }

    /**
     * Returns a new tree and leaves this one unchanged. treeToPrune, when given, is walked in step
     * by key, and while it is non-null the level counters are not updated. levelsPastThreshold
     * grows at each level that does not have exactly one child above the threshold. Once it
     * reaches 3 plus the allowed levels, the branch is cut.
     */
    private CallTreeNode2 pruneTree(int threshold, CallTreeNode2 treeToPrune, int thresholdPermille, int maxLevelsBelowThreshold, int levelsPastThreshold) {
        CallTreeNode2 pruned = createNode(getTime(), getLineNumber());
        pruned.copyCounts(this);

        // A branch is also cut when it holds less than thresholdPermille of its parent. For
        // example, a value of 3 under a parent of 2000 gives 3*1000/2000 = 1, which is below 5. A
        // maxLevelsBelowThreshold of -1 turns cutting off.
        if (maxLevelsBelowThreshold != -1 && ((levelsPastThreshold >= 3 + maxLevelsBelowThreshold) || (getParent() != null && (getParent().getValue() != 0) && ((getValue() * 1000L) / getParent().getValue()) < thresholdPermille))) {
            // cut off here, marking with a terminal node that children were dropped
            if (hasChildAbove(threshold)) {
                pruned.reserveChildren(1);
                pruned.appendChild(newTerminalNode());
            }
        }
        else {
            if (treeToPrune == null) {
                if (findSoleChildAbove(threshold) == null) {
                    levelsPastThreshold++;
                }
                else {
                    if (maxLevelsBelowThreshold > 0) {
                        maxLevelsBelowThreshold--;
                    }
                }
            }

            boolean reservedChildren = false;
            for (int i = 0; i < childCount; i++) {
                CallTreeNode2 child = children[i];
                // With a negative threshold other than -10, a child with no hits and a value of 0
                // or less is still dropped, even though its value exceeds the threshold. For
                // example, with threshold -1, a child with value 0 and count 0 is skipped, but
                // with threshold -10 it is kept.
                if (child.getValue() > threshold && !(threshold != SENTINEL_VALUE && threshold < 0 && child.getHitCount() <= 0 && child.getValue() <= 0)) {
                    final CallTreeNode2 treeToPrune1 = treeToPrune != null ? treeToPrune.findChildByKey(child.getKey()) : null;
                    if (!reservedChildren) {
                        pruned.reserveChildren(childCount);
                        reservedChildren = true;
                    }
                    pruned.appendChild(child.pruneTree(threshold, treeToPrune1, thresholdPermille, maxLevelsBelowThreshold, levelsPastThreshold));
                }
            }
        }
        return pruned;
    }

    /**
     * With a threshold of 0, any child counts, even one whose value is 0 or negative.
     */
    private boolean hasChildAbove(int threshold) {
        if (threshold == 0) {
            return getChildCount() > 0;
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].getValue() > threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null both when no child exceeds the threshold and when two or more do.
     */
    private CallTreeNode2 findSoleChildAbove(int threshold) {
        CallTreeNode2 soleChild = null;
        int count = 0;
        for (int i = 0; i < childCount; i++) {
            CallTreeNode2 child = children[i];
            if (child.getValue() > threshold) {
                soleChild = child;
                count++;
            }
        }

        return count == 1 ? soleChild : null;
    }

    /**
     * Lines from -505 to -4 are treated as synthetic and are all mapped to -5 by normalizeLine.
     */
    public static boolean isSyntheticLine(short lineNumber) {
        return lineNumber >= -505 && lineNumber <= -4;
    }

    public static short normalizeLine(short lineNumber) {
        return isSyntheticLine(lineNumber) ? (short) -5 : lineNumber;
    }

    public ObjectLocation getKey() {
        return new ObjectLocation(methodId, lineNumber);
    }

    @Override
    public long getTime() {
        return methodId;
    }

    public int getHitCount() {
        return count;
    }

    public com.zendeno.core.util.collections.intervals.Intervals getAggregate() {
        return null;
    }

    public boolean isOpaque() {
        return false;
    }

    public void subtractNode(CallTreeNode2 node) {
        value -= node.getValue();
        count -= node.getHitCount();
    }

    public boolean matchesKey(ObjectLocation key) {
        return (getTime() == key.getAddress()) && (getLineNumber() == key.getLineNumber());
    }

    public boolean matchesNode(CallTreeNode2 node) {
        return (getTime() == node.getTime()) && (getLineNumber() == node.getLineNumber());
    }

    /**
     * Spreads the payload times over the given number of snapshots. Plain nodes carry no payload
     * times, so only payload-carrying subclasses change anything.
     */
    public void normalizeTimes(int snapshotCount) {
    }

    public void addValues(long value, int count) {
        addValue(value);
        addCount(count);
    }

    public void addValue(long value) {
        this.value += value;
    }

    public void subtractValue(long value) {
        this.value -= value;
    }

    public void subtractCount(int count) {
        this.count -= count;
    }

    public void addCount(int count) {
        this.count += count;
    }

    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    public void setLineNumber(short lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean isFiltered(CallTreeNode2 node) {
        return false;
    }

    public void writeHeader(AgentDataOutput response, boolean writeSelfTime) throws IOException {
        response.writeId(getTime());
        response.writeShort(getLineNumber());
        if (writeSelfTime) {
            response.writeLong(getValue());
        }
    }

    public void accumulate(CallTreeNode2 child) {
        value += child.getValue();
        count += child.getHitCount();
    }

    /**
     * The casts truncate toward zero, so scaling a count of 7 by 0.5 gives 3.
     */
    public void scale(double scale) {
        value = (long)(value * scale);
        count = (int)(count * scale);
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void copyCounts(CallTreeNode2 node) {
        setValue(node.getValue());
        setCount(node.getHitCount());
    }

    public void reset() {
        value=0;
        count=0;
    }

    protected boolean isTerminal() {
        return false;
    }

    /**
     * Reads the fields in the order id, line, value, count, which must match the bytes that follow
     * the 0 marker in readChildren's stream.
     */
    public void readFields(DataReader response, Connection connection) throws IOException {
        methodId = response.readId();
        lineNumber = response.readShort();
        value = response.readLong();
        count = response.readInt();
        // a negative count is clamped to the maximum
        if (count < 0) {
            count = Integer.MAX_VALUE;
        }
    }

    public String describe(SnapshotLookup lookup, int depth) {
        MethodDescriptor2 method = lookup != null ? lookup.findMethodDesc(getTime()) : null;
        if (method == null) {
            return toString();
        }
        return formatNode(method, depth);
    }

    protected String formatNode(MethodDescriptor2 method, int depth) {
        return method.getClassName() + "." + method + method.getMethodSignature() + " (" + lineNumber + "): " + getValue() + " us, " + getHitCount();
    }

    public static boolean isTerminalNode(CallTreeNode2 node) {
        return (node != null) && node.isTerminal();
    }

    public void addEntries(List<PayloadEntry> entries) {
    }

    /**
     * Scales each node in postVisit, after its children have been visited.
     */
    public void scaleAll(final double scale) {
        accept(new TreeVisitor() {
            public void scale(CallTreeNode2 node) {
                node.scale(scale);
            }

            @Override
            public void postVisit(Object t) {
                scale((CallTreeNode2) t);
            }
        });
    }

    public static <T> Iterable<T> iterableOf(final Iterator<T> iterator) {
        return () -> iterator;
    }

    protected static final Iterator<Payload> EMPTY_PAYLOADS = new Iterator<Payload>() {
        public Payload nextPayload() {
            return null;
        }
        public boolean hasNext() {
            return false;
        }
        public Payload next() {
            return nextPayload();
        }
        public void remove() {
        }
    };

    /**
     * Walks the live slots by index. remove deletes the element last returned by next and shifts
     * the rest down, so the following next returns the next sibling. Calling remove before next
     * throws IndexOutOfBoundsException.
     */
    private class NodeIterator implements Iterator {
        private int i=0;
        public boolean hasNext() {
            return (i != childCount);
        }

        public Object next() {
            try {
                return children[i++];
            }
            catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            i--;
            if (i>=0 && i < childCount) {
                int numMoved = childCount - i - 1;
                if (numMoved > 0) {
                    System.arraycopy(children, i + 1, children, i, numMoved);
                }
                children[--childCount] = null; // Let gc do it's work
            }
            else {
                throw new IndexOutOfBoundsException(i + ", " + childCount);
            }
        }
    }

    // adds each node's value and count to all of its ancestors
    public static void propagateTotals(CallTreeNode2 node) {
        // Breadth-first order reads each node's own figures before any of its descendants add into
        // it. For example, root(0)→A(5)→B(2) ends with A at 7 and root at 7. Ancestors above the
        // starting node also receive the sums.
        final Deque<CallTreeNode2> queue = new ArrayDeque<CallTreeNode2>();
        queue.add(node);
        while (!queue.isEmpty()) {
            CallTreeNode2 current = queue.removeFirst();
            if ((current.getHitCount() != 0 || current.getValue() != 0)) {
                final long time = current.getValue();
                final int hitCount = current.getHitCount();
                for (CallTreeNode2 parent = current.getParent(); parent != null; parent = parent.getParent()) {
                    parent.addValues(time, hitCount);
                }
            }
            Iterator<? extends CallTreeNode2> children = current.childIterator();
            while (children.hasNext()) {
                queue.addLast(children.next());
            }
        }
    }

    /**
     * The counter goes up once per postVisit, after the inherited postVisit, so the result is the
     * number of nodes visited, including this one.
     */
    public long computeTotalTime() {
        final MutableLong counter = new MutableLong();
        accept(new TreeVisitor() {
            @Override
            public void postVisit(Object t) {
                countNode((CallTreeNode2) t);
            }
            public void countNode(CallTreeNode2 t) {
                super.postVisit(t);
                counter.setValue(counter.getValue() + 1);
            }
        });
        return counter.getValue();
    }

    public static class TerminalNode extends CallTreeNode2 {
        public TerminalNode() {
            super(0, (short)0);
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public int compareTo(Object o) {
            return super.compareValue((ProfilingValue)o);
        }

        @Override
        public StackFrame getCaller() {
            return super.getParent();
        }
    }

    @Override
    public int compareTo(Object other) {
        return compareValue((ProfilingValue)other);
    }

    @Override
    public StackFrame getCaller() {
        return getParent();
    }

    public interface NodeFactory
    {
        CallTreeNode2 create(CallTreeNode2 parent, long methodId, short lineNumber);
    }
}
