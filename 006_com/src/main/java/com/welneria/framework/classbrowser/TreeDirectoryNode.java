/*
 * A tree node whose name is its user object, so toString returns that name; the no-argument
 * constructor leaves the directory flag false.
 */
package com.welneria.framework.classbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

/** Node identifying directory-like nodes in class trees. */
public class TreeDirectoryNode extends DefaultMutableTreeNode {
    private boolean directory;

    public TreeDirectoryNode() {
    }

    public TreeDirectoryNode(String name, boolean directory) {
        super(name);
        this.directory = directory;
    }

    public boolean isDirectory() {
        return directory;
    }
}
