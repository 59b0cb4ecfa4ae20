/*
 * Tree node for an object reached through a dominator reference. It cannot be expanded, and it
 * adjusts its kind and details depending on whether its model is a class model and whether its
 * parent holds one.
 */
package com.zendeno.frontend.dominator;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.heap.ClassModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.views.heap.tabs.trees.references.ReferenceNode;

import java.util.Map;

public class DominatorObjectNode extends ReferenceNode {

    public DominatorObjectNode(BaseTreeModel object, ObjectReference reference, ObjectSetPanel panel) {
        super(object, reference, panel);
    }

    @Override
    protected boolean canExpandChildren() {
        return false;
    }

    @Override
    public String getKind() {
        // Class models take their kind from DominatorTreeNode.kindLabel. A node whose parent is a
        // DominatorTreeNode holding a class model reports "object".
        BaseTreeModel object = getObject();
        if (object instanceof ClassModel)
            return DominatorTreeNode.kindLabel(object);
        else if (isChildOfInstance())
            return "object";
        else
            return super.getKind();
    }

    @Override
    protected void fillDetails(Map<String, String> dest) {
        BaseTreeModel object = getObject();
        // Details are filled only for a plain object that is not directly under a class-model
        // node; in every other case dest is left unchanged.
        if (!(object instanceof ClassModel) && !isChildOfInstance()) {
            super.fillDetails(dest);
        }
    }

    private boolean isChildOfInstance() {
        return getParent() instanceof DominatorTreeNode && (((DominatorTreeNode) getParent()).getObject() instanceof ClassModel);
    }

}
