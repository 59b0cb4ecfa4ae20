/*
 * Base Swing tree node ordered by its toString text with case-sensitive String.compareTo.
 * compareTo delegates to compareWith, so a subclass changes ordering in one place. The description
 * defaults to empty text.
 */
package com.welneria.framework.gui.tree2;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class TreeNodeBase extends DefaultMutableTreeNode implements Comparable {

    public TreeNodeBase() {
        super();
    }

    public TreeNodeBase(Object userObject) {
        super(userObject);
    }

    public int compareWith(TreeNodeBase other) {
        return toString().compareTo(other.toString());
    }

    public String getDescription() {
        return "";
    }

    @Override
    public int compareTo(Object obj) {
        return compareWith((TreeNodeBase) obj);
    }
}
