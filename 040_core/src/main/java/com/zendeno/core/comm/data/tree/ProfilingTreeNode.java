package com.zendeno.core.comm.data.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A package level of a class tree: its children are the sub-packages, kept before the class leaves
 * ({@link ClassTreeNode}). The root has no name.
 */
public class ProfilingTreeNode extends DefaultMutableTreeNode {
    private final String name;

    public ProfilingTreeNode() {
        this("");
    }

    public ProfilingTreeNode(String name) {
        super(name, true);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the class leaf with the given simple name directly below this package, or null.
     */
    public ClassTreeNode findClassNode(String className) {
        for (int i = 0; i < getChildCount(); i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof ClassTreeNode && ((ClassTreeNode) child).getName().equals(className)) {
                return (ClassTreeNode) child;
            }
        }
        return null;
    }
}
