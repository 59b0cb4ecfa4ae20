/*
 * Holds one node of a call tree: a method key, a line number, an accumulated value and a call
 * count, plus children kept in a growable array whose used part is tracked separately by
 * childCount. Trees are built by merging nodes that share key and line (getOrAddChild, copyNode),
 * walked by visitors that may remove children during the walk, and pruned into fresh copies by
 * filterTree. Two wire formats exist: a marker-byte form (readChildren, writeTree) and a typed,
 * count-prefixed pre-order form (writeTo, readNode). Subclasses plug in through create,
 * createRootNode, getNodeType, readBody and isRootMarker, and a RootNode child marks children left
 * out of a copy.
 */
package com.zendeno.core.heap2;

import com.welneria.framework.classfile.MutableInt;
import it.unimi.dsi.fastutil.ints.IntCollection;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.b.connection.NativeConnection;
import com.zendeno.core.calltree.async.NamedNode;
import com.zendeno.core.calltree.async.TimedNode;
import com.zendeno.core.data.DescLookup;
import com.zendeno.core.engine.ReadContext;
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

public class CallTreeNode2 implements Tree, StackFrameNode {
    /**
     * Built from the instance method create, so a call factory.create(parent, key, line) runs
     * parent.create(key, line); a subclass that overrides create therefore gets children of its
     * own type.
     */
    public static final NodeFactory FACTORY = CallTreeNode2::create;

    /**
     * Shared by every childless node, so no array is allocated until the first child is added; the
     * capacity checks grow it before any write.
     */
    private static final CallTreeNode2 EMPTY_CHILDREN[] = new CallTreeNode2[0];
    private static final int DEFAULT_CAPACITY = 10;
    private static final int INDENT_STEP = 3;

    /**
     * Passed as the current value to filterTree to let children through the extra value/count
     * test.
     */
    private static final int NO_THRESHOLD = -10;

    /**
     * Type codes that writeTo writes first and readNode switches on; the two must stay in step.
     */
    protected static final int TYPE_PLAIN = 0;
    protected static final int TYPE_SPECIAL = 1;
    protected static final int TYPE_REMOTE = 2;

    /**
     * Only slots below childCount are live; slots at or beyond it may hold stale references after
     * clearChildren.
     */
    private CallTreeNode2 children[] = EMPTY_CHILDREN;
    private int childCount;
    private CallTreeNode2 parent;

    private long key = 0;

    private short lineNumber;
    private long value;
    private int count;
    // Id under which events refer to this node; 0 until one is given out.
    private int id;

    public static final NodeFilter IS_EMPTY = node -> node.getValue() == 0 && node.getCallCount() == 0;

    protected static final Iterator<Payload> EMPTY_PAYLOAD_ITERATOR = new Iterator<Payload>() {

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
        public Payload next() {
            return nextPayload();
        }

    };


    public CallTreeNode2(long key, short lineNumber) {
        setKey(key);
        setLineNumber(lineNumber);
    }

    /**
     * Null is ignored and duplicates are not checked; growth follows ensureCapacity, roughly by
     * half again each time.
     */
    public void addChild(CallTreeNode2 child) {
        if (child != null) {
            ensureCapacity(childCount + 1);
            children[childCount++] = child;
            child.parent = this;
        }
    }

    /**
     * Same as addChild but grows by ensureCapacityLight, one slot at a time while small, which
     * suits nodes that usually keep few children.
     */
    public void appendChild(CallTreeNode2 child) {
        if (child != null) {
            ensureCapacityLight(childCount + 1);
            children[childCount++] = child;
            child.parent = this;
        }
    }

    public CallTreeNode2 getParent() {
        return parent;
    }

    /**
     * Matches by identity; the old child's parent link is left as it was, and the new child is
     * adopted only if the old one was found.
     */
    public boolean replaceChild(CallTreeNode2 oldChild, CallTreeNode2 newChild) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == oldChild) {
                children[i] = newChild;
                newChild.parent = this;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the child matching key and line and drops all its siblings; clearChildren keeps
     * the array, so the kept child is written back into slot 0.
     */
    public boolean removeChildByKey(long key, short line) {
        CallTreeNode2 child = findChildByKey(key, line);
        if (child != null) {
            clearChildren();
            addChild(child);
            return true;
        }
        return false;
    }

    /**
     * Skips null slots and returns the first child matching both line and key.
     */
    protected CallTreeNode2 findChildByKey(long key, short line) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] != null && children[i].getLineNumber() == line && children[i].getKey() == key) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * Only the count is reset; the array and the references in it stay until overwritten, whereas
     * resetChildren also drops the array.
     */
    public void clearChildren() {
        childCount = 0;
    }

    public void resetChildren() {
        childCount = 0;
        children = EMPTY_CHILDREN;
    }

    public boolean firstChildIsRoot() {
        return childCount > 0 && isRootOf(children[0]);
    }

    /**
     * Reads marker bytes until one is zero or negative: 1 means a nested child follows and is read
     * recursively, 2 adds a root-marker child with no data, other positive bytes are skipped; the
     * node's own fields come after its children.
     */
    public void readChildren(DataReader in, BaseConnection connection) throws IOException {
        for (byte b = in.readByte(); b > 0; b = in.readByte()) {
            switch (b) {
            case 1:
                // Key and line start at zero here and are filled in by the child's readNodeFields
                // after its own children.
                CallTreeNode2 child = create(0, (short) 0);
                child.readChildren(in, connection);
                addChild(child);
                break;

            case 2:
                addChild(createRootNode());
                break;
            }
        }
        readNodeFields(in, connection);
    }

    public CallTreeNode2 create(long key, short lineNumber) {
        return new CallTreeNode2(key, lineNumber);
    }

    protected CallTreeNode2 createRootNode() {
        return new RootNode();
    }

    /**
     * Writes in post-order: marker 1, each child's subtree, a 0 terminator, then this node's
     * header, so the caller reading it must consume the leading 1.
     */
    public void writeTree(AgentDataOutput out, boolean writeValues) throws IOException {
        out.writeByte((byte) 1);
        for (int i = 0; i < childCount; i++) {
            children[i].writeTree(out, writeValues);
        }
        out.writeByte((byte) 0);
        writeHeader(out, writeValues);
    }

    /**
     * Pre-order layout: type, key, line, value, count, child count, then each child in the same
     * layout; readNode and readBody read these fields back in the same order.
     */
    public void writeTo(AgentDataOutput out) throws IOException {
        out.writeByte((byte) getNodeType());
        out.writeKey(getKey());
        out.writeShort(getLineNumber());
        out.writeLong(getValue());
        out.writeInt(getCallCount());
        out.writeInt(childCount);
        for (int i = 0; i < childCount; i++) {
            children[i].writeTo(out);
        }
    }

    protected int getNodeType() {
        return TYPE_PLAIN;
    }

    /**
     * The key is passed through context.mapKey before use; an unknown type byte throws instead of
     * guessing a node class.
     */
    public static CallTreeNode2 readNode(DataReader in, ReadContext context, NodeRegistry pool, int version) throws IOException {
        byte nodeType = in.readByte();
        long key = context.mapKey(in.readKey());
        short line = in.readShort();
        CallTreeNode2 n = null;
        switch (nodeType) {
        case TYPE_SPECIAL:
            n = new PayloadTreeNode(key, line);
            break;
        case TYPE_REMOTE:
            n = new TimedNode(key, line);
            break;
        case TYPE_PLAIN:
            n = new CallTreeNode2(key, line);
            break;
        default:
            throw new IllegalStateException("Unexpected snapshot call tree type: " + nodeType);
        }
        n.readBody(in, context, pool, version);
        return n;
    }

    /**
     * The array is sized exactly to the child count, and children are stored straight into it
     * without their parent links being set here.
     */
    protected void readBody(DataReader in, ReadContext context, NodeRegistry pool, int version) throws IOException {
        value = in.readLong();
        count = in.readInt();
        childCount = in.readInt();
        children = new CallTreeNode2[childCount];
        for (int i = 0; i < children.length; i++) {
            children[i] = CallTreeNode2.readNode(in, context, pool, version);
        }
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    /**
     * Only the upper bound is checked here; a negative index fails on the array access itself.
     */
    public CallTreeNode2 getChild(int i) {
        if (i >= childCount) {
            throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + i);
        }
        return children[i];
    }

    public CallTreeNode2 findChildByKeyLine(FrameLocation key) {
        for (int i = 0; i < childCount; i++) {
            CallTreeNode2 child = children[i];
            if (child.getLineNumber() == key.getLineNumber() && key.getMethodId() == child.getKey()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Summed in an int, so very large totals wrap around.
     */
    public int sumChildCounts() {
        int count = 0;
        for (int i = 0; i < childCount; i++) {
            count += children[i].getCallCount();
        }
        return count;
    }

    public long sumChildValues() {
        long sum = 0;
        for (int i = 0; i < childCount; i++) {
            sum += children[i].getValue();
        }
        return sum;
    }

    public Iterator<? extends CallTreeNode2> childIterator() {
        return new ChildIterator();
    }

    @Override
    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_PAYLOAD_ITERATOR;
    }

    @Override
    public int getPayloadCount() {
        return 0;
    }

    public List<DeferrablePayloadInfo> getPayloadList() {
        return null;
    }

    public void onParentChanged(CallTreeNode2 parent) {
    }

    /**
     * The one-element array lets the anonymous visitor report back; on a match preVisit returns
     * false so that subtree is skipped, and isDone then stops the rest of the walk.
     */
    public boolean anyNodeMatches(final Predicate<CallTreeNode2> predicate) {
        final boolean found[] = new boolean[1];
        visit(new TreeVisitor() {

            @Override
            public boolean isDone() {
                return found[0];
            }

            public boolean test(CallTreeNode2 node) {
                if (predicate.test(node)) {
                    found[0] = true;
                    return false;
                }
                return true;
            }

            @Override
            public boolean preVisit(Object arg0) {
                return test((CallTreeNode2) arg0);
            }

        });
        return found[0];
    }

    public void visit(NodeVisitor<? super CallTreeNode2> visitor) {
        visitNode(visitor);
    }

    /**
     * Pre-order walk: nothing happens once the visitor is done, and a false preVisit skips both
     * the subtree and postVisit. A child whose own visitNode returns true is removed through the
     * iterator, and the return value tells this node's parent whether to remove this node; visit
     * ignores it for the top node.
     */
    protected boolean visitNode(NodeVisitor<? super CallTreeNode2> visitor) {
        if (!visitor.isDone()) {
            if (visitor.preVisit(this)) {
                Iterator<? extends CallTreeNode2> i = childIterator();
                while (i.hasNext()) {
                    if (i.next().visitNode(visitor)) {
                        i.remove();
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
        return key + " (" + lineNumber + "): " + getValue() + " us, " + getCallCount();
    }

    /**
     * Each level indents by INDENT_STEP spaces, and leave takes them back after the children, so a
     * grandchild line starts with 6 spaces.
     */
    public String dump(final DescLookup lookup) {
        final StringBuffer out = new StringBuffer();
        visit(new TreeVisitor() {

            private int depth = 0;

            public boolean enter(CallTreeNode2 node) {
                out.append(" ".repeat(depth));
                out.append(node.describe(lookup, depth));
                out.append("\n");
                depth += INDENT_STEP;
                return true;
            }

            public void leave(CallTreeNode2 node) {
                depth -= INDENT_STEP;
            }

            @Override
            public void postVisit(Object arg0) {
                leave((CallTreeNode2) arg0);
            }

            @Override
            public boolean preVisit(Object arg0) {
                return enter((CallTreeNode2) arg0);
            }

        });

        return out.toString();
    }

    /**
     * Stricter than IS_EMPTY: also needs no children and a zero key.
     */
    public boolean isEmptyNode() {
        return getChildCount() == 0 && getKey() == 0 && getValue() == 0 && getCallCount() == 0;
    }

    @Override
    public Descriptor getDescriptor(Connection connection) {
        // The connection must be a NativeConnection or the cast fails.
        return ((NativeConnection) connection).getDescriptor(getKey());
    }

    @Override
    public short getLineNumber() {
        return lineNumber;
    }

    @Override
    public long getValue() {
        return value;
    }

    public long getValueCopy() {
        return value;
    }

    public int id() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getCount() {
        return getCallCount();
    }

    @Override
    public Iterator<Tree> children() {
        return new ChildIterator();
    }

    @Override
    public Iterator<Tree> iterator() {
        return children();
    }

    /**
     * The argument's value is compared first, so larger values sort first: this 5 against obj 9
     * gives compare(9, 5) = 1, placing this after obj.
     */
    public int compareByValue(ProfilingValue obj) {
        return Long.compare(obj.getValue(), getValue());
    }

    /**
     * Shrinks the array to exactly childCount and drops stale references past it.
     */
    public void trimChildren() {
        if (children.length > childCount) {
            if (childCount == 0) {
                children = EMPTY_CHILDREN;
            }
            else {
                children = Arrays.copyOf(children, childCount);
            }
        }
    }

    /**
     * Replaces the array without copying and without changing childCount, so it is only meant for
     * a node with no children yet, as in filterTreeNode; a count of 0 leaves the array alone.
     */
    public void allocateChildren(int count) {
        if (count != 0) {
            children = new CallTreeNode2[count];
        }
    }

    /**
     * An empty array grows to 10, otherwise to len*3/2+1 (10 to 16, 16 to 25), and never below
     * num; only the used slots are copied.
     */
    void ensureCapacity(int num) {
        int len = children.length;
        if (num > len) {
            CallTreeNode2[] oldData = children;
            int newLen = len == 0 ? DEFAULT_CAPACITY : len * 3 / 2 + 1;
            if (newLen < num) {
                newLen = num;
            }
            children = new CallTreeNode2[newLen];
            System.arraycopy(oldData, 0, children, 0, childCount);
        }
    }

    /**
     * Below 20 slots the array grows by one (0 to 1, 1 to 2); from 20 it grows to len*1.2+1, so 20
     * becomes 25.
     */
    void ensureCapacityLight(int num) {
        int len = children.length;
        if (num > len) {
            CallTreeNode2[] oldData = children;
            int newLen = len < 20 ? len + 1 : (int) (len * 1.2) + 1;
            if (newLen < num) {
                newLen = num;
            }
            children = new CallTreeNode2[newLen];
            System.arraycopy(oldData, 0, children, 0, childCount);
        }
    }

    public void removeChild(CallTreeNode2 child) {
        removeMatching(n -> child == n, false);
    }

    /**
     * The index is not advanced after a removal because the next child has shifted into slot i; a
     * removed child's subtree is not visited, and survivors are filtered recursively only when
     * removeChilds is set.
     */
    public void removeMatching(NodeFilter filter, boolean removeChilds) {
        int i = 0;
        while (i < childCount) {
            CallTreeNode2 child = children[i];
            if (child != null && filter.shouldBeRemoved(child)) {
                int numMoved = childCount - i - 1;
                if (numMoved > 0) {
                    System.arraycopy(children, i + 1, children, i, numMoved);
                }
                childCount--;
                children[childCount] = null;
            }
            else {
                if (removeChilds && child != null) {
                    child.removeMatching(filter, true);
                }
                i++;
            }
        }
    }

    /**
     * Merges orig into this node's children: NamedNode copies are matched by name, others by key
     * with special line numbers collapsed to -5. Totals are added, not replaced, so merging the
     * same node twice doubles them; with copySubTree, orig's children are merged under the matched
     * node in turn.
     */
    public CallTreeNode2 copyNode(CallTreeNode2 orig, boolean copySubTree, NodeFactory factory) {
        CallTreeNode2 node;
        if (orig instanceof NamedNode) {
            node = findOrCreateNamed((NamedNode) orig);
        }
        else {
            FrameLocation key = new FrameLocation(orig.getKey(), normalizeLineNumber(orig.getLineNumber()));
            node = getOrAddChild(key, factory);
        }
        node.addTotals(orig);
        if (copySubTree) {
            for (int i = 0; i < orig.getChildCount(); i++) {
                CallTreeNode2 subOrig = orig.getChild(i);
                node.copyNode(subOrig, true, factory);
            }
        }
        return node;
    }

    /**
     * Unlike copyNode, keeps orig's line number as it is and adds no totals.
     */
    public CallTreeNode2 findOrCreateLike(CallTreeNode2 orig, NodeFactory factory) {
        if (orig instanceof NamedNode) {
            return findOrCreateNamed((NamedNode) orig);
        }
        return getOrAddChild(orig.getKeyAndLine(), factory);
    }

    /**
     * Differs from getOrAddChild only in using the one-slot growth of appendChild.
     */
    public CallTreeNode2 getOrAppend(FrameLocation key, NodeFactory factory) {
        CallTreeNode2 node = findChildByKeyLine(key);
        if (node == null) {
            node = factory.create(this, key.getMethodId(), key.getLineNumber());
            appendChild(node);
        }
        return node;
    }

    public CallTreeNode2 getOrAddChild(FrameLocation key, NodeFactory factory) {
        CallTreeNode2 node = findChildByKeyLine(key);
        if (node == null) {
            node = factory.create(this, key.getMethodId(), key.getLineNumber());
            addChild(node);
        }
        return node;
    }

    /**
     * Returns a pruned copy of this subtree; level starts at 0 for the top node.
     */
    public CallTreeNode2 filterTree(int current, CallTreeNode2 reference, int threshold, int depth) {
        return filterTreeNode(current, reference, threshold, depth, 0);
    }

    /**
     * The copy always carries this node's totals; its children are copied only when depth is -1
     * (no limit) or level is below INDENT_STEP + depth and this node's per-mille share of its
     * parent's value reaches threshold, e.g. 40 of 200 gives 40*1000/200 = 200, which passes a
     * threshold of 150.
     */
    private CallTreeNode2 filterTreeNode(int current, CallTreeNode2 reference, int threshold, int depth, int level) {
        CallTreeNode2 copy = create(getKey(), getLineNumber());
        copy.copyTotalsFrom(this);
        if (depth == -1 || (level < INDENT_STEP + depth && (getParent() == null || getParent().getValue() == 0 ||
                                                             getValue() * 1000 / getParent().getValue() >= threshold))) {
            // Without a reference, a node with exactly one child above current lowers depth while
            // it is positive instead of raising level, so once depth is 0 such single-child chains
            // no longer use up the level budget.
            if (reference == null) {
                if (singleChildAbove(current) != null) {
                    if (depth > 0) {
                        depth--;
                    }
                }
                else {
                    level++;
                }
            }
            boolean allocated = false;
            for (int i = 0; i < childCount; i++) {
                CallTreeNode2 child = children[i];
                // A child must exceed current; for a negative current other than NO_THRESHOLD it
                // must also have a nonzero count or value, e.g. with current -1 a child with value
                // 0 and count 0 is dropped.
                if (child.getValue() > current && (current == NO_THRESHOLD || current >= 0 || child.getCallCount() > 0 ||
                                                       child.getValue() > 0)) {
                    CallTreeNode2 childReference = null;
                    if (reference != null) {
                        childReference = reference.findChildByKeyLine(child.getKeyAndLine());
                    }
                    // Allocated at most once and only if some child passes, sized for all children
                    // although only some may be added.
                    if (!allocated) {
                        copy.allocateChildren(childCount);
                        allocated = true;
                    }
                    copy.addChild(child.filterTreeNode(current, childReference, threshold, depth, level));
                }
            }
        }
        else if (hasChildAbove(current)) {
            copy.allocateChildren(1);
            copy.addChild(createRootNode());
        }
        return copy;
    }

    /**
     * A value of 0 counts any child at all, even ones whose value is 0; other values need a
     * strictly larger child value.
     */
    private boolean hasChildAbove(int value) {
        if (value == 0) {
            return getChildCount() > 0;
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].getValue() > value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the child only when exactly one exceeds value; none or several give null.
     */
    private CallTreeNode2 singleChildAbove(int value) {
        CallTreeNode2 singleChild = null;
        int count = 0;
        for (int i = 0; i < childCount; i++) {
            CallTreeNode2 c = children[i];
            if (c.getValue() > value) {
                singleChild = c;
                count++;
            }
        }
        return count == 1 ? singleChild : null;
    }

    /**
     * Line numbers from -505 to -4 inclusive count as special, and normalizeLineNumber maps all of
     * them to -5.
     */
    public static boolean isSpecialLineNumber(short lineNumber) {
        return lineNumber >= -505 && lineNumber <= -4;
    }

    public static short normalizeLineNumber(short lineNumber) {
        if (isSpecialLineNumber(lineNumber)) {
            return -5;
        }
        return lineNumber;
    }

    public FrameLocation getKeyAndLine() {
        return new FrameLocation(key, lineNumber);
    }

    @Override
    public long getKey() {
        return key;
    }

    @Override
    public long getMethodId() {
        return key;
    }

    public int getCallCount() {
        return count;
    }

    public IntCollection getSnapshotCall() {
        return null;
    }

    public boolean isSpecialNode() {
        return false;
    }

    /**
     * No floor is applied, so totals can go negative.
     */
    public void subtractTotals(CallTreeNode2 origNode) {
        this.value -= origNode.getValue();
        this.count -= origNode.getCallCount();
    }

    public boolean matchesKeyAndLine(FrameLocation sourceLoc) {
        return (this.getKey() == sourceLoc.getMethodId() && this.getLineNumber() == sourceLoc.getLineNumber());
    }

    public boolean sameKeyAndLine(CallTreeNode2 node) {
        return (this.getKey() == node.getKey() && this.getLineNumber() == node.getLineNumber());
    }

    public void addValueAndCount(long value, int count) {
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

    public void setKey(long key) {
        this.key = key;
    }

    public void setLineNumber(short lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean isSiblingOf(CallTreeNode2 other) {
        return false;
    }

    /**
     * The value is written only in profile mode, and the count is never written.
     */
    public void writeHeader(AgentDataOutput aout, boolean profileMode) throws IOException {
        aout.writeKey(getKey());
        aout.writeShort(getLineNumber());
        if (profileMode) {
            aout.writeLong(getValue());
        }
    }

    public void addTotals(CallTreeNode2 other) {
        value += other.getValue();
        count += other.getCallCount();
    }

    /**
     * Casts truncate toward zero: factor 0.5 turns value 7 into 3 and count 3 into 1.
     */
    public void scale(double factor) {
        value = (long) (factor * value);
        count = (int) (factor * count);
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void copyTotalsFrom(CallTreeNode2 other) {
        this.setValue(other.getValue());
        this.setCount(other.getCallCount());
    }

    public void resetValues() {
        value = 0;
        count = 0;
    }

    protected boolean isRootMarker() {
        return false;
    }

    public void readNodeFields(DataReader reader, BaseConnection connection) throws IOException {
        key = reader.readKey();
        lineNumber = reader.readShort();
        value = reader.readLong();
        count = reader.readInt();
        // a negative count has overflowed, clamp it
        count = (count < 0) ? Integer.MAX_VALUE : count;
    }

    /**
     * Falls back to toString when there is no lookup or no descriptor for the key.
     */
    public String describe(DescLookup lookup, int depth) {
        FrameRef desc = lookup != null ? lookup.getMethodDesc(getKey()) : null;
        if (desc == null) {
            return toString();
        }
        return describeMethod(desc, depth);
    }

    protected String describeMethod(FrameRef desc, int depth) {
        return desc.getClassName() + "." + desc + desc.getMethodSignature() + " (" + lineNumber + "): " + getValue() + " us, " + getCallCount();
    }

    public static boolean isRootOf(CallTreeNode2 node) {
        return node != null && node.isRootMarker();
    }

    public interface NodeFilter {

        public boolean shouldBeRemoved(CallTreeNode2 node);

    }

    public void setPayloadList(List<DeferrablePayloadInfo> data) {
    }

    /**
     * Scaling happens in postVisit, so children are scaled before their parent; each node
     * truncates on its own, so a parent may end up differing from the sum of its children.
     */
    public void scaleTree(final double factor) {
        visit(new TreeVisitor() {

            protected void scaleNode(CallTreeNode2 node) {
                node.scale(factor);
            }

            @Override
            public void postVisit(Object arg0) {
                scaleNode((CallTreeNode2) arg0);
            }

        });
    }

    public interface NodeFactory {
        public CallTreeNode2 create(CallTreeNode2 parent, long key, short line);
    }

    /**
     * Returns null as soon as a step has no matching child, and this node for an empty path.
     */
    public CallTreeNode2 descendPath(List<FrameLocation> path) {
        CallTreeNode2 node = this;
        Iterator<FrameLocation> pathIt = path.iterator();
        while (node != null && pathIt.hasNext()) {
            FrameLocation key = pathIt.next();
            node = node.findChildByKey(key.getMethodId(), key.getLineNumber());
        }
        return node;
    }

    /**
     * Always hands back the same iterator, so the result can be iterated only once.
     */
    public static <T> Iterable<T> asIterable(Iterator<T> it) {
        return () -> it;
    }

    /**
     * Breadth-first, so a node is read before its descendants change it, and each node adds its
     * own original totals to every ancestor. Example: root 0, child A 5, grandchild B 3 gives A 8
     * and root 8.
     */
    public static void propagateUp(CallTreeNode2 root) {
        Deque<CallTreeNode2> toProcess = new ArrayDeque<>();
        toProcess.add(root);
        while (!toProcess.isEmpty()) {
            CallTreeNode2 node = toProcess.removeFirst();
            if (node.getCallCount() != 0 || node.getValue() != 0) {
                CallTreeNode2 child = node;
                CallTreeNode2 parent = child.getParent();
                while (parent != null) {
                    parent.addValueAndCount(child.getValue(), child.getCallCount());
                    parent = parent.getParent();
                }
            }
            Iterator<? extends CallTreeNode2> childIt = node.childIterator();
            while (childIt.hasNext()) {
                toProcess.addLast(childIt.next());
            }
        }
    }

    /**
     * Counts this node and every descendant the walk reaches; the int counter is widened to long
     * on return.
     */
    public long countNodes() {
        final MutableInt count = new MutableInt();
        visit(new TreeVisitor() {

            protected void countNode(CallTreeNode2 node) {
                super.postVisit(node);
                count.increment();
            }

            @Override
            public void postVisit(Object arg0) {
                countNode((CallTreeNode2) arg0);
            }

        });
        return count.getValue();
    }

    @Override
    public int compareTo(Object obj) {
        return compareByValue((ProfilingValue) obj);
    }

    /**
     * Reads childCount live, so removals and additions during iteration change where it stops.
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
                return children[index++];
            }
            catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // Steps back to the element last returned and shifts the later ones down, so the next
            // call to next returns the element that followed it; calling it before next throws.
            index--;
            if (index >= 0 && index < childCount) {
                int numberMoved = childCount - index - 1;
                if (numberMoved > 0) {
                    System.arraycopy(children, index + 1, children, index, numberMoved);
                }
                childCount--;
                children[childCount] = null;
            }
            else {
                throw new IndexOutOfBoundsException(index + ", " + childCount);
            }
        }

    }

    @Override
    public StackFrameNode getParentNode() {
        return getParent();
    }

    public static class RootNode extends CallTreeNode2 {

        public RootNode() {
            super(0, (short) 0);
        }

        @Override
        public boolean isRootMarker() {
            return true;
        }

        @Override
        public int compareTo(Object obj) {
            return super.compareByValue((ProfilingValue) obj);
        }

        @Override
        public StackFrameNode getParentNode() {
            return super.getParent();
        }

    }

    /**
     * Searches the children by name with null-safe equality and adds a new NamedNode when none
     * matches.
     */
    private CallTreeNode2 findOrCreateNamed(NamedNode orig) {
        String label = orig.getName();
        for (Tree child : this) {
            if (child instanceof NamedNode && Objects.equals(label, ((NamedNode) child).getName())) {
                return (CallTreeNode2) child;
            }
        }
        NamedNode newNamedNode = new NamedNode(label);
        addChild(newNamedNode);
        return newNamedNode;
    }
}
