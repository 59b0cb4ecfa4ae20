package com.zendeno.frontend.tree.action;

import javax.swing.Action;
import javax.swing.JTree;

/**
 * TreeActionTarget is an action that operates on the nodes of a JTree.
 */
public interface TreeActionTarget extends Action {

    /**
     * True while the action is handling the current selection.
     */
    boolean isProcessing();

    void setTree(JTree tree);

    /**
     * Whether the action receives all selected paths instead of only the lead one.
     */
    boolean isMultiSelect();
}
