/*
 * Concrete SortableTreeNode that holds only a label and carries the NodeMarker interface.
 */
package com.zendeno.frontend.tree;

import com.zendeno.mbeanutil.NodeMarker;

public class ItemNode extends SortableTreeNode implements NodeMarker {
    public ItemNode(String label) {
        super(label);
    }
}
