/*
 * Tree node for one heap object in the reference view; it keeps the ReferenceTreeModel it was
 * built for and answers both its tree model and its owning heap walker component through that
 * model, the component by way of the model's view.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.zendeno.core.heap.ObjectInfo;
import com.zendeno.frontend.views.heapwalker.core.HeapWalkerComponent;
import com.zendeno.frontend.views.heapwalker.ui.tree.base.ObjectTreeNode;

import javax.swing.tree.TreeModel;

public class ReferenceNode extends ObjectTreeNode
{
    private ReferenceTreeModel model;
    
    public ReferenceNode(final ObjectInfo reference, final ReferenceTreeModel model) {
        super(reference);
        this.model = model;
    }
    
    public ReferenceTreeModel getReferenceTreeModel() {
        return this.model;
    }
    
    @Override
    protected HeapWalkerComponent getOwnerComponent() {
        return this.model.getView().getComponent();
    }
    
    @Override
    public TreeModel getTreeModel() {
        return this.getReferenceTreeModel();
    }
}
