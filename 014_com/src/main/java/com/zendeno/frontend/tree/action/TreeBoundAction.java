/*
 * Contract for a Swing Action bound to a JTree that reports whether it is running and whether it
 * accepts multiple selections.
 */
package com.zendeno.frontend.tree.action;

import javax.swing.Action;
import javax.swing.JTree;

public interface TreeBoundAction extends Action {
    boolean isRunning();

    void setTree(JTree tree);

    boolean isMultiSelect();
}
