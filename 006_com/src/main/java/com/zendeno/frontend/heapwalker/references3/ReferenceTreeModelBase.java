/*
 * Object tree root whose root node is a ReferenceTreeModel, created with a null first argument and
 * this root. getTreePanel casts the base configuration back to ObjectTreePanel.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.frontend.tree.objects.AbstractObjectRoot;
import com.zendeno.frontend.tree.objects.ObjectNode;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;

public class ReferenceTreeModelBase extends AbstractObjectRoot {
    public ReferenceTreeModelBase(ObjectTreePanel view) {
        super(view, false);
    }

    @Override
    protected ObjectNode createRootNode() {
        return new ReferenceTreeModel(null, this);
    }

    public ObjectTreePanel getTreePanel() {
        return (ObjectTreePanel) getConfig();
    }
}
