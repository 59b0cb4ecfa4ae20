/*
 * Keeps the heap walker's back and forward history as WalkerEdit steps. It records two kinds:
 * overview edits when the walker returns home, and screen edits for page changes. A screen edit
 * made while a selection is pending stores the previous snapshot and result. It stays pending
 * until completePendingEdit supplies the new ones. back, forward and clear drop the pending
 * reference so a later completion cannot reach an edit that has moved in history.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.undo.TypedUndoManager;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.undo.UndoableEdit;

public class HeapWalkerUndoManager extends TypedUndoManager<WalkerEdit> {
    private DescriptionContext walker;
    /**
     * Screen edit still waiting for its new snapshot, or null.
     */
    private ScreenChangeEdit pendingScreenEdit;

    public HeapWalkerUndoManager(DescriptionContext walker)
    {
        this.walker = walker;
    }

    @Override
    protected Class<WalkerEdit> getEditClass() {
        return WalkerEdit.class;
    }

    @Override
    public String getBackwardDescription()
    {
        return HeapWalkerMessages.getString("heap.walker.backward.description");
    }

    @Override
    public String getForwardDescription()
    {
        return HeapWalkerMessages.getString("heap.walker.forward.description");
    }

    public DescriptionContext getWalker()
    {
        return walker;
    }

    public boolean isScreenEditAllowed()
    {
        // Allowed when there is nothing to go back to or when the previous step is an overview
        // edit.
        return !canGoBack() || getBackEdit() instanceof OverviewEdit;
    }

    public StepMarker getPendingView()
    {
        // Reads the next forward step. ScreenChangeEdit.redo uses the result to restore the view
        // state of the screen it left.
        UndoableEdit pendingEdit = getForwardEdit();
        if (pendingEdit instanceof ScreenChangeEdit) {
            return ((ScreenChangeEdit) pendingEdit).getPreviousView();
        }
        return null;
    }

    @Override
    public void back()
    {
        pendingScreenEdit = null;
        super.back();
    }

    @Override
    public void forward()
    {
        pendingScreenEdit = null;
        super.forward();
    }

    @Override
    public void clear()
    {
        pendingScreenEdit = null;
        super.clear();
    }

    public void addOverviewEdit()
    {
        ProfileView view = walker.getProfileView();
        SelectionHistory history = walker.getProfileView().getSelectionHistory();
        // View state and selection history are captured into the edit before the history is
        // cleared and the home page shown, so undo can restore them.
        pushEdit(new OverviewEdit(this, view, view.getCurrentPageKey(), view.takeCurrentViewState(), walker.getSnapshot(), history.createSnapshot()));
        history.clear();
        walker.showHome(null);
    }

    public void addScreenEdit(String id, StepMarker viewState, String target) {
        // When a selection is pending, the edit records the previous snapshot and result and waits
        // for completion; otherwise it records the current ones and carries no snapshot change.
        boolean keepSnapshot = walker.isSelectionPending();
        ScreenChangeEdit edit = new ScreenChangeEdit(this, walker.getProfileView(), id, viewState, target,
                                                     keepSnapshot ? walker.getPreviousSnapshot() : walker.getSnapshot(),
                                                     keepSnapshot ? walker.getPreviousResult() : walker.getCurrentResult(),
                                                     keepSnapshot);
        if (keepSnapshot) {
            pendingScreenEdit = edit;
        }
        pushEdit(edit);
    }

    public void completePendingEdit(HeapDumpSetData snapshot, HeapDumpSetCollection result)
    {
        // Without a pending edit this does nothing; clearing the field afterwards keeps a second
        // call from overwriting the completed edit.
        if (pendingScreenEdit != null) {
            pendingScreenEdit.setNewSnapshot(snapshot);
            pendingScreenEdit.setRedoResult(result);
            pendingScreenEdit = null;
        }
    }
}
