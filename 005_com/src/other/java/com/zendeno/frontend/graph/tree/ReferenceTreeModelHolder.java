/*
 * Object tree node that carries a NodeTreeModel. Its layout panel is looked up through that
 * model's node model host, and createModel hands back the same held model instead of building a
 * new one.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import javax.swing.tree.TreeModel;

/**
* 树模型容器，引用树模型，实际有NodeTreeModel
*/
public class ReferenceTreeModelHolder extends ObjectTreeNode {
    private NodeTreeModel model;

    public ReferenceTreeModelHolder(HeapItem item, NodeTreeModel model) {
        super(item);
        this.model = model;
    }

    public NodeTreeModel getModel() {
        return this.model;
    }

    protected BaseViewPanel getLayout() {
        return this.model.getNodeModel().getHost();
    }

    public TreeModel createModel() {
        return getModel();
    }
}
