/*
 * Tree model for the allocation call-tree panel whose only addition to its base is creating an
 * AllocationTreeRenderer bound to this model.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.display.base.nodes.NodeRenderer;
import com.zendeno.frontend.calltree2.TreeModelBase;

import javax.swing.JTree;

public class AllocationTree extends TreeModelBase {

    public AllocationTree(AllocationCallTreePanel snapshot, JTree tree) {
        super(snapshot, tree);
    }

    @Override
    protected NodeRenderer createRenderer() {
        return new AllocationTreeRenderer(this);
    }
}
