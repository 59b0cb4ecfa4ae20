/*
 * Records a move between heap walker screens, with or without a change of snapshot. Snapshot
 * handling applies only when previousSnapshot and newSnapshot differ by reference. undo restores
 * the previous screen and view and, when not cancelled, the earlier result and snapshot. redo
 * applies the new result and snapshot, adds the current step to the selection history and shows
 * the target screen.
 */
package com.zendeno.frontend.heap.selection;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ScreenChangeEdit extends WalkerEdit {
    private String screenName;
    private StepMarker previousView;
    private StepMarker savedView;
    private String targetScreen;

    private HeapDumpSetData previousSnapshot;
    private HeapDumpSetData newSnapshot;

    private SelectionStep savedState;
    private HeapDumpSetCollection undoResult;
    private HeapDumpSetCollection redoResult;

    public ScreenChangeEdit(HeapWalkerUndoManager walker, ProfileView view,
                            String screenName, StepMarker previousView, String targetScreen,
                            HeapDumpSetData previousSnapshot, HeapDumpSetCollection result, boolean hasNewSnapshot)
    {
        super(walker, view);
        this.screenName = screenName;
        this.previousView = previousView;
        this.targetScreen = targetScreen;
        this.previousSnapshot = previousSnapshot;
        undoResult = result;
        // Without a new snapshot both fields hold the same reference, so undo and redo only switch
        // screens. Otherwise newSnapshot stays null until setNewSnapshot.
        if (!hasNewSnapshot)
            newSnapshot = previousSnapshot;
    }

    @Override
    public HeapDumpSetData getSnapshot()
    {
        return previousSnapshot;
    }

    public boolean hasSnapshotChange()
    {
        // Compares references, not contents.
        return previousSnapshot != newSnapshot;
    }

    public void setRedoResult(HeapDumpSetCollection redoResult)
    {
        this.redoResult = redoResult;
    }

    public void setNewSnapshot(HeapDumpSetData newSnapshot)
    {
        this.newSnapshot = newSnapshot;
        // The walker's last step is recorded here, and getEditName reads it whenever the snapshots
        // differ.
        this.savedState = getView().getWalker().getLastStep();
    }

    // Only plain AbstractUndoableEdit instances are absorbed into this edit
    @Override
    public boolean addEdit(UndoableEdit anEdit)
    {
        // Matches only the exact class, so subclasses of AbstractUndoableEdit are rejected.
        return anEdit.getClass() == AbstractUndoableEdit.class;
    }

    public StepMarker getPreviousView()
    {
        return previousView;
    }

    private void applyResult(HeapDumpSetCollection result)
    {
        getView().getWalker().setResult(result);
    }

    public void captureView()
    {
        if (!getUndoManager().isReplaying()) {
            savedView = getView().takeCurrentViewState();
        }
    }

    @Override
    public void undo()
    {
        ProfileView view = getView();
        captureView();
        // When cancelled, the history step is still removed, but the result, snapshot and page are
        // left as they are.
        boolean cancel = getUndoManager().isCancelled();
        super.undo();
        DescriptionContext walker = view.getWalker();
        if (previousSnapshot != newSnapshot) {
            if (newSnapshot != null) {
                SelectionHistory history = view.getSelectionHistory();
                history.removeLastStep();
                if (!cancel) {
                    // Picks up the walker's current snapshot so a later redo restores that one.
                    newSnapshot = walker.getSnapshot();
                    history.refresh();
                }
            }
            if (!cancel) {
                applyResult(undoResult);
                walker.setSnapshot(previousSnapshot);
            }
        }
        if (!cancel) {
            // The home screen is reopened through showHome; any other name goes through showPage.
            if (screenName.equals("home")) {
                walker.showHome(previousView);
            } else {
                view.showPage(screenName, true, false, previousView);
                walker.getNavigationAction().setEnabled(true);
            }
        }
    }

    @Override
    public void redo()
    {
        super.redo();
        ProfileView view = getView();
        DescriptionContext walker = view.getWalker();
        if (previousSnapshot != newSnapshot) {
            applyResult(redoResult);
            walker.setSnapshot(newSnapshot);
            if (newSnapshot != null) {
                SelectionStep step = walker.getSelectionModel().getCurrentStep();
                view.getSelectionHistory().addStep(step);
            }
        }
        // The view state recorded by the next forward edit wins; the view saved during undo is the
        // fallback.
        StepMarker viewState = getUndoManager().getPendingView();
        if (viewState == null) viewState = savedView;
        view.showPage(targetScreen, true, false, viewState);
        walker.getNavigationAction().setEnabled(true);
    }

    @Override
    public String getEditName()
    {
        if (hasSnapshotChange()) {
            return savedState.getStepName() + " (" + savedState.getHint() + ")";
        } else {
            return "Screen change to " + targetScreen;
        }
    }
}
