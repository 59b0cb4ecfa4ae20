/*
 * A tree node for folders, ordered by name against other folders.
 */
package com.welneria.framework.gui.tree;

public class FolderNode extends SortableNode {
    public FolderNode(String s) {
        super(s);
    }

    @Override
    public int compareNodes(SortableNode other) {
        // Against a non-folder the other node decides and the sign is flipped, e.g. a result of 1
        // from the other node becomes -1 here.
        if (!(other instanceof FolderNode))
            return -other.compareNodes(this);
        else
            return super.compareNodes(other);
    }

    @Override
    public int compareTo(Object o) {
        return compareNodes((SortableNode) o);
    }
}
