/*
 * Undoable edit for a move from one heap walker screen to another, which can also switch the
 * object set. When the change is not pending, redoSnapshot equals the original and only the screen
 * changes. For a pending edit, HeapWalkerUndoSupport later calls setRedoSnapshot and
 * setRedoResponse; after that, undo and redo also swap object sets, selections and selection
 * steps. presentationName shows the step title and detail for such edits and the target screen
 * otherwise.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ScreenChangeEdit extends HeapWalkerEdit {
	private String screenName;
	private HeapWalkerViewState savedState;
	private HeapWalkerViewState redoState;
	private String screenTarget;
	private HeapDumpSetData originalSnapshot;
	private HeapDumpSetData redoSnapshot;
	private SelectionStep selectionStep;
	private HeapDumpSetCollection undoResponse;
	private HeapDumpSetCollection redoResponse;

	public ScreenChangeEdit(HeapWalkerUndoSupport support, ViewHost model,
			String screenName, HeapWalkerViewState savedState,
			String screenTarget, HeapDumpSetData originalSnapshot,
			HeapDumpSetCollection response, boolean pending) {
		super(support, model);

		this.screenName = screenName;
		this.savedState = savedState;
		this.screenTarget = screenTarget;
		this.originalSnapshot = originalSnapshot;
		this.undoResponse = response;

		if (!pending) {
			redoSnapshot = originalSnapshot;
		}
	}

	@Override
	public HeapDumpSetData createRequest() {
		return originalSnapshot;
	}

	/**
	 * Compares by identity, so this is true as soon as the two fields hold different objects.
	 */
	public boolean hasChangedSnapshot() {
		return originalSnapshot != redoSnapshot;
	}

	public void setRedoResponse(HeapDumpSetCollection redoResponse) {
		this.redoResponse = redoResponse;
	}

	/**
	 * Also captures the walker's summary step for presentationName, so the call has to happen
	 * while that summary is current.
	 */
	public void setRedoSnapshot(HeapDumpSetData redoSnapshot) {
		this.redoSnapshot = redoSnapshot;
		selectionStep = getModel().getHeapWalker().getSummary();
	}

	/**
	 * Subclasses of AbstractUndoableEdit, HeapWalkerEdit among them, fail the exact class check.
	 */
	@Override
	public boolean addEdit(UndoableEdit edit) {
		/*
		 * Only plain AbstractUndoableEdit instances are absorbed, all other
		 * edits are kept separately.
		 */
		return edit.getClass() == AbstractUndoableEdit.class;
	}

	public HeapWalkerViewState getSavedState() {
		return savedState;
	}

	@Override
	public void undo() {
		ViewHost model = getModel();
		// Runs before super.undo so that redoState holds the screen as it was before this undo.
		// firstEdit is also computed before the edit list changes.
		captureState();
		// The edit being undone is the oldest one (the first selection step) when it is the only
		// undoable edit left.
		boolean firstEdit = getWalker().getUndoEdits().size() == 1;

		super.undo();

		HeapWalkerView walker = model.getHeapWalker();
		if (originalSnapshot != redoSnapshot) {
			if (redoSnapshot != null) {
				/*
				 * Remember the current set of objects, since we might need it
				 * for a redo. This is not done for the first undo step.
				 */
				SelectionStepsPanel tree = model.getSelectionStepsPanel();
				// Drops the step that this edit's redo adds.
				tree.removeLastStep();

				if (!firstEdit) {
					redoSnapshot = walker.getCurrentObjectSet();
					tree.refreshPanels();
				}
			}

			if (!firstEdit) {
				/*
				 * For the first undo, leave the selection and the object set
				 * untouched.
				 */
				restoreSnapshotResponse(undoResponse);
				walker.showObjectSet(originalSnapshot);
			}
		}

		if (!firstEdit) {
			// The "home" screen goes through showOverview; every other screen goes through
			// showView.
			if (screenName.equals("home")) {
				walker.showOverview(savedState);
			}
			else {
				model.showView(screenName, true, false, savedState);
				walker.getPopupAction().setEnabled(true);
			}
		}
	}

	private void restoreSnapshotResponse(HeapDumpSetCollection groupResponse) {
		ViewHost model = getModel();
		model.getHeapWalker().setSelection(groupResponse);
	}

	public void captureState() {
		if (!getWalker().isInUndoRedo()) {
			redoState = getModel().getCurrentSnapshotState();
		}
	}

	@Override
	public void redo() {
		super.redo();

		ViewHost model = getModel();
		HeapWalkerView walker = model.getHeapWalker();
		if (originalSnapshot != redoSnapshot) {
			restoreSnapshotResponse(redoResponse);
			walker.showObjectSet(redoSnapshot);
			if (redoSnapshot != null) {
				// Read after showObjectSet, so the step comes from the data cache of the object
				// set just shown.
				SelectionStep summary = walker.getCurrentDataCache().getStep();
				SelectionStepsPanel tree = model.getSelectionStepsPanel();
				tree.addStep(summary);
			}
		}
		// Uses the state saved by the next edit to redo, if there is one, and falls back to the
		// state captured on undo.
		HeapWalkerViewState pendingState = getWalker().getCurrentViewState();
		if (pendingState == null) {
			pendingState = redoState;
		}
		model.showView(screenTarget, true, false, pendingState);
		walker.getPopupAction().setEnabled(true);
	}

	@Override
	public String presentationName() {
		if (hasChangedSnapshot()) {
			return selectionStep.getTitle() + " ("
					+ selectionStep.getDetail() + ")";
		}
		else {
			return "Screen change to " + screenTarget;
		}
	}
}
