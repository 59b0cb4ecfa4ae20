/*
 * Tree node holding a name as its user object plus a flag marking it as a directory rather than a
 * class.
 */
package com.welneria.framework.classsource;

import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings("serial")
public class ClassTreeNode extends DefaultMutableTreeNode {
    private boolean directory;

    /**
     * Leaves the flag false and the user object null.
     */
    public ClassTreeNode() {
        super();
    }

    public ClassTreeNode(String name, boolean directory) {
        super(name);
        this.directory = directory;
    }
    public boolean isDirectory() {
        return directory;
    }
}
