/*
 * Base for heap walker undo steps. It holds the history and step view passed in at construction.
 * Subclasses supply the action name and the HeapDumpSetData command. The name is used as both the
 * undo and the redo presentation name.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.snapshot.HeapDumpSetData;
import com.welneria.framework.gui.undo.ManagedEdit;
import com.zendeno.frontend.views.heap.steps.HeapWalkerStepView;

public abstract class SnapshotUndoableAction extends ManagedEdit {

    private HeapWalkerHistory treeView;
    private HeapWalkerStepView infoPanel;

    public SnapshotUndoableAction(HeapWalkerHistory treeView, HeapWalkerStepView infoPanel) {
        this.treeView = treeView;
        this.infoPanel = infoPanel;
    }

    public abstract String getActionName();

    public abstract HeapDumpSetData getCommand();

    public HeapWalkerHistory getTreeView() {
        return treeView;
    }

    public HeapWalkerStepView getInfoPanel() {
        return infoPanel;
    }

    /**
     * Undo and redo show the same label, taken from getActionName.
     */
    @Override
    public String getUndoPresentationName() {
        return getActionName();
    }

    @Override
    public String getRedoPresentationName() {
        return getActionName();
    }

}
