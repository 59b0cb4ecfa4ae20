package com.zendeno.frontend.tree.node;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ReferenceDescription;
import com.zendeno.core.heap.ReferenceInfo;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.frontend.views.heap.model.HeapContext;

import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * compareTo casts its argument, so comparing with anything other than a ReferenceNode throws
 * ClassCastException.
 */
public abstract class ReferenceNode extends AbstractObjectNode implements Comparable {
    public static final String REFERENCE_TYPE_KEY = "referenceType";
    public static final String REFERENCE_NAME_KEY = "referenceName";

    private HeapContext context;
    private ReferenceInfo referenceInfo;
    private boolean cyclic;
    private boolean shared;
    private boolean marked = false;
    private ReferenceDescription cachedChildren;
    private boolean expanded;

    protected ReferenceNode(HeapObject object, ReferenceInfo referenceInfo, HeapContext context) {
        super(object, context.getSnapshot().getFrontendHolder());
        this.referenceInfo = referenceInfo;
        this.context = context;
    }

    protected abstract ReferenceDescription createChildren();

    /**
     * Compares this node to another reference node, first by reference type, then by the result of
     * {@link #getChildren()}.
     *
     * @param otherNode  the other node to compare to
     * @return a negative value, zero or a positive value if this node is less than, equal to or greater than the other node
     */
    public int compareNodes(ReferenceNode otherNode) {
        // Reference type decides first. The children description breaks ties.
        int result = referenceInfo.getType().compareTo(otherNode.referenceInfo.getType());

        if (result != 0) {
            return result;
        }

        // This may call createChildren on either node, because children are built lazily.
        return getChildren().compareWith(otherNode.getChildren());
    }

    /**
     * Gets the children of this node. This method caches the result of {@link #createChildren()}.
     */
    public ReferenceDescription getChildren() {
        // createChildren runs at most once until resetChildren clears the cache.
        if (cachedChildren == null) {
            cachedChildren = createChildren();
        }

        return cachedChildren;
    }

    /**
     * Clears the cached children and recreates them.
     */
    protected void resetChildren() {
        cachedChildren = null;
        // Rebuilds immediately instead of waiting for the next access.
        getChildren();
    }

    public ReferenceInfo getReferenceInfo() {
        return referenceInfo;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Checks if this node is connected via the same reference info as another node and, unless this node is
     * expanded, represents the same object.
     */
    public boolean isEquivalentTo(ReferenceNode other) {
        // When expanded, the object check is skipped, so only the reference info has to match.
        return (expanded || super.isSameObject(other)) && referenceInfo.equals(other.referenceInfo);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected HeapContext getContext() {
        return context;
    }

    /**
     * Checks if one of the reference node ancestors represents the given object.
     */
    public boolean hasAncestorWith(HeapObject object) {
        // A null object never matches any ancestor.
        if(object == null) {
            return false;
        }

        TreeNode parent = getParent();

        // The walk stops at the first ancestor that is not a ReferenceNode, so only the unbroken
        // chain of reference nodes above this one is checked.
        while (parent instanceof ReferenceNode) {
            ReferenceNode ancestor = (ReferenceNode) parent;

            if (ancestor.getObject().equals(object)) {
                return true;
            }

            parent = ancestor.getParent();
        }

        return false;
    }

    @Override
    public void fillRecord(Map<String, String> row) {
        super.fillRecord(row);
        putReferenceEntries(row);
    }

    protected void putReferenceEntries(Map<String, String> row) {
        ReferenceType refType = getReferenceInfo().getType();
        String typeName = refType.toString();
        row.put(REFERENCE_TYPE_KEY, typeName);
        String refName = getChildren().getName();
        // Same rule as PrimitiveDataNode: the name is written if it differs from the type, and
        // always for indexed types.
        if (!refName.equals(typeName) || refType.isIndexed()) {
            row.put(REFERENCE_NAME_KEY, refName);
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareNodes((ReferenceNode) o);
    }
}
