/*
 * Heap tree node that keeps its reference tree model and derives two things from that one model:
 * its object set panel context, taken from the model's view, and its typed model.
 */
package com.zendeno.frontend.heapwalker2;

import javax.swing.tree.TreeModel;

import com.zendeno.core.calltree.HeapObject;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;

public class InstanceNode extends BaseTreeNode {

    private ReferenceTreeModel model;

    public InstanceNode(HeapObject object, ReferenceTreeModel model) {
        super(object);
        this.model = model;
    }

    public ReferenceTreeModel getModel() {
        return model;
    }

    @Override
    protected ObjectSetPanel getContext() {
        return model.getView().getContext();
    }

    @Override
    public TreeModel getTypedModel() {
        return getModel();
    }
}
