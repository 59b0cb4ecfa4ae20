/*
 * A node in a class tree that holds a name and a flag for directory or leaf; the no-argument
 * constructor leaves the flag false.
 */
package com.welneria.framework.classpath;

import javax.swing.tree.DefaultMutableTreeNode;

public class ClassTreeNode extends DefaultMutableTreeNode {
    private boolean directory;

    public ClassTreeNode() {
    }

    public ClassTreeNode(String name, boolean directory) {
        super(name);
        this.directory = directory;
    }

    public boolean isDirectory() {
        return directory;
    }
}
