/*
 * A tree node for the dominator-chain builder: it gathers children in a frame-keyed map while the
 * tree is built, then hands them over as its child list when drained. Once merged, a node forwards
 * child lookups and draining to its single child, which toRecursive creates.
 */
package com.zendeno.core.analysis.aggregate.dominator;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.e.aggregate.Node;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.frame.StackFrame;
import com.zendeno.core.util.filecollection.IntIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DominatorNodeImpl extends Node implements DominatorNode {

    /**
     * Null until the first child is added, and null again after drainChildren or toRecursive hands
     * the children over.
     */
    private Map<StackFrame, DominatorNodeImpl> childMap;

    private DominatorNodeImpl(Node parent, ReferenceType kind, long startTime, long endTime, int depth) {
        super(parent, kind, startTime, endTime, depth);
    }

    DominatorNodeImpl(Node parent, StackFrame frame) {
        this(parent, frame.getStyleSource(), frame.getStartTime(), frame.getEndTime(), frame.getDepth());
    }

    @Override
    public DominatorNodeImpl getOrAddChild(StackFrame frame) {
        // A merged node delegates to its recursive child, so chain steps keep attaching below that
        // child.
        if (isMerged()) return (DominatorNodeImpl) getSingleChild().getOrAddChild(frame);
        if (childMap == null) childMap = new HashMap<>();
        return getOrCreate(childMap, this, frame);
    }

    @Override
    public Collection<? extends DominatorNode> drainChildren() {
        if (isMerged()) return Collections.singletonList(getSingleChild());

        if (childMap == null) {
            setChildren(Collections.emptyList());
            return Collections.emptyList();
        }

        // The values become the child list and the map is dropped, so the same children are not
        // returned again on a later drain.
        setChildren(new ArrayList<Node>(childMap.values()));
        Collection<DominatorNodeImpl> children = childMap.values();
        childMap = null;
        return children;
    }

    @Override
    public DominatorNode getSingleChild() {
        return (DominatorNode) getChildren().getFirst();
    }

    @Override
    public DominatorNode toRecursive() {
        // Closes this node and puts an AGGREGATED_CLASS_RECURSIVE node with the same times and
        // depth under it as its only child. The existing children move beneath the new node with
        // their parent pointers updated. The new node receives all of this node's object ids,
        // using allIterator when the set is IntIterable.
        setClosed(true);

        DominatorNodeImpl newNode = new DominatorNodeImpl(this, ReferenceType.AGGREGATED_CLASS_RECURSIVE, getStartTime(), getEndTime(),
                            getDepth());
        setChildren(Collections.<Node>singletonList(newNode));
        newNode.childMap = childMap;
        if (childMap != null) {
            for (DominatorNodeImpl child : childMap.values()) {
                child.parent = newNode;
            }
            childMap = null;
        }

        newNode.populate();
        IntSet oids = getObjectIds();
        IntIterator it = oids instanceof IntIterable ? ((IntIterable)oids).allIterator() : oids.iterator();
        while (it.hasNext()) {
            newNode.addInstance(it.nextInt());
        }
        return newNode;
    }

    /**
     * A new node is prepared and, unless it is an OBJECTS_IN_SET leaf, also populated; the node
     * itself is stored as its own key.
     */
    static DominatorNodeImpl getOrCreate(Map<StackFrame, DominatorNodeImpl> map, Node parent, StackFrame frame) {
        DominatorNodeImpl newNode = map.get(frame);
        if (newNode == null) {
            newNode = new DominatorNodeImpl(parent, frame);
            newNode.prepare();
            if (frame.getStyleSource() != ReferenceType.OBJECTS_IN_SET) {
                newNode.populate();
            }
            map.put(newNode, newNode);
        }
        return newNode;
    }
}
