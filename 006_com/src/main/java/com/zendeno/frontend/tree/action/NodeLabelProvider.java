package com.zendeno.frontend.tree.action;

import javax.swing.tree.TreePath;

/**
 * NodeLabelProvider provides labels for arbitrary nodes in a JTree, that may
 * differ from the node's <code>toString()</code> implementation.
 *
 */
public interface NodeLabelProvider
{
    /**
     * Returns the text to show for the last node of the path.
     */
    public String getLabel(TreePath path);
}
