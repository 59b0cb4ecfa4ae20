/*
 * Records a return to the home overview so it can be undone. undo restores the snapshot, page,
 * view state and selection history captured when the edit was made. redo goes back to the initial
 * snapshot, empties the history and shows home with the view state saved during undo.
 */
package com.zendeno.frontend.heap.selection;

import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.heapwalker.view.ProfileView;

public class OverviewEdit extends WalkerEdit {
    private String screenName;
    private StepMarker previousView;
    private StepMarker savedView;

    private HeapDumpSetData snapshot;
    private StepSnapshot restoredState;

    public OverviewEdit(HeapWalkerUndoManager walker, ProfileView view,
                        String screenName, StepMarker previousView, HeapDumpSetData snapshot, StepSnapshot result)
    {
        super(walker, view);
        this.screenName = screenName;
        this.previousView = previousView;
        this.snapshot = snapshot;
        this.restoredState = result;
    }

    @Override
    public void undo()
    {
        super.undo();
        ProfileView view = getView();
        // The current view is saved the first time and on every undo that is not a replay, so redo
        // can reopen home as it was left.
        if (savedView == null || !getUndoManager().isReplaying()) {
            savedView = view.takeCurrentViewState();
        }
        DescriptionContext walker = view.getWalker();
        walker.setSnapshot(snapshot);
        view.showPage(screenName, true, false, previousView);
        walker.getNavigationAction().setEnabled(true);
        view.getSelectionHistory().restore(restoredState);
    }

    @Override
    public void redo()
    {
        super.redo();
        ProfileView view = getView();
        DescriptionContext walker = view.getWalker();
        // Redo always returns to the initial snapshot, not to one stored in the edit.
        walker.setSnapshot(walker.getInitialSnapshot());
        view.getSelectionHistory().clear();
        walker.showHome(savedView);
    }

    @Override
    public String getEditName()
    {
        return "Heap Walker Overview";
    }

    @Override
    public HeapDumpSetData getSnapshot()
    {
        return null;
    }
}
