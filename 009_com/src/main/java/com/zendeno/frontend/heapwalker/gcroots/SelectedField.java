/*
 * Wraps the node the user selected in a heap-walker reference tree into one value for later
 * actions. The value holds the target reference set plus either a heap entry, a field descriptor
 * or a "from path" flag, depending on the node type. fromTreeNode handles exactly four node types
 * and returns null for any other.
 */
package com.zendeno.frontend.heapwalker.gcroots;

import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ReferenceSet;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.biggestobjects.BiggestObjectNode;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.nodes.EntryNode;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.nodes.ObjectNode;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.nodes.ReferenceNode;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.roots.RootNode;

import javax.swing.tree.TreeNode;

public class SelectedField {
    /**
     * Only the matching constructor fills typeInfo, fieldInfo or fromPath; the other two stay at
     * null or false.
     */
    private ReferenceSet target;
    private FieldInfo typeInfo;
    private HeapEntry fieldInfo;
    private boolean fromPath;

    public static SelectedField fromTreeNode(TreeNode node) {
        SelectedField result;

        // A pattern switch with no case for null throws NullPointerException when node is null.
        switch (node) {
            case ReferenceNode fieldNode -> {
                ReferenceSet target = fieldNode.getReferenceSet();
                // For a root field with a known reference type the target is dropped. In that case
                // target and fieldInfo are both null, so isEmpty() returns true even though
                // typeInfo is set.
                if (fieldNode.getFieldInfo().isRoot() && fieldNode.getFieldInfo().getReferenceType() != ReferenceType.UNKNOWN) {
                    target = null;
                }
                result = new SelectedField(target, fieldNode.getFieldInfo());
            }
            case RootNode rootNode -> result = new SelectedField(rootNode.getReferenceSet());
            case EntryNode fieldTreeNode -> result = new SelectedField(fieldTreeNode.getReferenceSet(), fieldTreeNode.getHeapEntry());
            // The parent of a BiggestObjectNode is cast to ObjectNode and its reference set
            // becomes the target, marked as coming from a path.
            case BiggestObjectNode pathNode -> result = new SelectedField(((ObjectNode) pathNode.getParent()).getReferenceSet(), true);
            default -> result = null;
        }
        return result;
    }

    public SelectedField(ReferenceSet target) {
        this(target, (HeapEntry) null);
    }

    public SelectedField(ReferenceSet target, HeapEntry entryInfo) {
        this.target = target;
        fieldInfo = entryInfo;
    }

    public SelectedField(ReferenceSet target, FieldInfo fieldInfo) {
        this.target = target;
        typeInfo = fieldInfo;
    }

    public SelectedField(ReferenceSet target, boolean fromPath) {
        this(target);
        this.fromPath = fromPath;
    }

    public ReferenceSet getTarget() {
        return target;
    }

    public boolean isFromPath() {
        return fromPath;
    }

    public HeapEntry getFieldInfo() {
        return fieldInfo;
    }

    public FieldInfo getTypeInfo() {
        return typeInfo;
    }

    /**
     * Ignores typeInfo and fromPath; only the target and the HeapEntry count here.
     */
    public boolean isEmpty() {
        return target == null && fieldInfo == null;
    }
}
