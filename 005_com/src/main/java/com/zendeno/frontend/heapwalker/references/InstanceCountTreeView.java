/*
 * Single-column renderer that marks nodes with the objects-in-set icon and describes each node by
 * its instance count in the current object set.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Icon;

public class InstanceCountTreeView extends SingleColumnRenderer {
    public InstanceCountTreeView(ReferenceTreeView2 view) {
        super(view);
    }

    @Override
    protected Icon getIcon() {
        return DominatorNodeRenderer.objectsInSetIcon;
    }

    @Override
    protected void appendDetail(ReferenceNode node, StringBuilder detail) {
        long count = node.getInstanceCount();
        // The count goes in twice, formatted for display and as the raw long.
        detail.append(HeapWalkerMessages.getString("0.instances.in.current.object.set",
                NumberFormatter.formatLong(count), count));
    }
}
