/*
 * Tree node for an outgoing reference in the grouped dominator tree. It never allows transitive
 * references. When its entry is a class group, or its parent is a DominatorTreeNode holding a
 * class group, it reports a grouped kind name and adds no properties instead of the inherited
 * ones.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.heap.ClassGroupEntry;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.HeapReference;
import com.zendeno.frontend.views.heapwalker.session.HeapWalkerSession;
import com.zendeno.frontend.heapwalker.ui.tree.references.OutgoingReferenceNode;

import java.util.Map;

public class ClassGroupNode extends OutgoingReferenceNode {

    public ClassGroupNode(HeapEntry entry, HeapReference reference, HeapWalkerSession context) {
        super(entry, reference, context);
    }

    @Override
    protected boolean allowsTransitive() {
        return false;
    }

    @Override
    public String getKindName() {
        HeapEntry obj = getEntry();
        if (obj instanceof ClassGroupEntry)
            return DominatorTreeNode.describeKind(obj);
        else if (hasClassGroupParent())
            return "object";
        return super.getKindName();
    }

    @Override
    protected void addProperties(Map<String, String> target) {
        if (getEntry() instanceof ClassGroupEntry || hasClassGroupParent()) {
            // class groups and their direct children add no properties
        } else {
            super.addProperties(target);
        }
    }

    /**
     * True only when the parent is a DominatorTreeNode whose entry is a ClassGroupEntry; any other
     * parent, including none, gives false.
     */
    private boolean hasClassGroupParent() {
        return getParent() instanceof DominatorTreeNode &&
                ((DominatorTreeNode) getParent()).getEntry() instanceof ClassGroupEntry;
    }
}
