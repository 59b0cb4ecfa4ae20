/*
 * Object node tied to a ReferenceTreeModelBase: its view context is the owner of that model's tree
 * panel, and createModel returns the stored model itself rather than building a new one.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.tree.objects.ObjectNode;

import javax.swing.tree.TreeModel;

public class ReferenceTreeModel extends ObjectNode {

    private ReferenceTreeModelBase model;

    public ReferenceTreeModel(HeapItemDump object, ReferenceTreeModelBase model) {
        super(object);
        this.model = model;
    }

    public ReferenceTreeModelBase getModel() {
        return model;
    }

    @Override
    protected AbstractSelectionPanel viewContext() {
        return model.getTreePanel().getOwner();
    }

    @Override
    public TreeModel createModel() {
        return getModel();
    }
}
