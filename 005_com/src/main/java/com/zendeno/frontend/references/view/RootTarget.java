/*
 * Describes what a root search starts from: a heap item, optionally with a field descriptor or a
 * special heap entry, plus a flag for cutoff nodes. fromNode turns the supported tree node kinds
 * into such a target and returns null for any other node.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.frontend.biggestobjects.CutoffNode;
import com.zendeno.frontend.graph.tree.PrimitiveDataNode;
import com.zendeno.frontend.graph.tree.ReferenceNode;
import com.zendeno.frontend.graph.tree.TreeNodeBase;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;

import javax.swing.tree.TreeNode;

public class RootTarget {

    private HeapItem reference;

    private FieldDescriptor fieldRef;

    private HeapEntry specialRef;

    private boolean rootFlag;

    /**
     * For a ReferenceNode whose reference info has detail and a renderer other than UNKNOWN, the
     * item is dropped and only the reference info remains. A CutoffNode yields its parent's item
     * with the root flag set, so its parent must be a TreeNodeBase.
     */
    public static RootTarget fromNode(TreeNode node) {
        if (node instanceof ReferenceNode) {
            ReferenceNode referenceNode = ((ReferenceNode) node);
            HeapItem reference = referenceNode.getItem();
            if (referenceNode.getReferenceInfo().hasDetail() && referenceNode.getReferenceInfo().getRenderer() != ReferenceType.UNKNOWN) {
                reference = null;
            }
            return new RootTarget(reference, referenceNode.getReferenceInfo());
        } else if (node instanceof ObjectTreeNode) {
            return new RootTarget(((ObjectTreeNode) node).getItem());
        } else if (node instanceof PrimitiveDataNode) {
            PrimitiveDataNode dataNode = (PrimitiveDataNode) node;
            return new RootTarget(dataNode.getTarget(), dataNode.getSource());
        } else if (node instanceof CutoffNode) {
            CutoffNode cutoffNode = ((CutoffNode) node);
            return new RootTarget(((TreeNodeBase) cutoffNode.getParent()).getItem(), true);
        } else {
            return null;
        }
    }

    public RootTarget(HeapItem o) {
        this(o, (HeapEntry) null);
    }

    public RootTarget(HeapItem o, HeapEntry specialRef) {
        this.reference = o;
        this.specialRef = specialRef;
    }

    public RootTarget(HeapItem o, FieldDescriptor fieldRef) {
        this.reference = o;
        this.fieldRef = fieldRef;
    }

    /**
     * Adds only the root flag on top of the one-argument form, so the field and special references
     * stay null.
     */
    public RootTarget(HeapItem o, boolean rootFlag) {
        this(o);
        this.rootFlag = rootFlag;
    }

    public HeapItem getReference() {
        return reference;
    }

    public boolean isRoot() {
        return rootFlag;
    }

    public HeapEntry getSpecialRef() {
        return specialRef;
    }

    public FieldDescriptor getFieldRef() {
        return fieldRef;
    }

    /**
     * Only reference and specialRef are checked, so a target holding just a field descriptor still
     * counts as empty.
     */
    public boolean isEmpty() {
        return this.reference == null && this.specialRef == null;
    }

}
