/*
 * Undo history for the heap walker: it records overview and screen-change edits and completes
 * screen changes whose new object set arrives later. recordScreenChange creates a
 * ScreenChangeEdit. While the walker is showing the summary, that edit is kept as pendingEdit
 * until completePendingEdit supplies its redo snapshot and response. undo, undoTo and redo each
 * drop pendingEdit first, so a late completion cannot attach to an edit that has been undone.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.undo.UndoEdit;
import com.zendeno.frontend.undo.UndoSupport;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.undo.UndoableEdit;

public class HeapWalkerUndoSupport extends UndoSupport {

	private HeapWalkerView walker;
	private ScreenChangeEdit pendingEdit;

	public HeapWalkerUndoSupport(HeapWalkerView walker) {
		this.walker = walker;
	}

	@Override
	protected Class getEditClass() {
		return HeapWalkerEdit.class;
	}

	@Override
	public String getName() {
		return "heap walker";
	}

	public HeapWalkerView getWalker() {
		return walker;
	}

	/**
	 * True when there is nothing to undo, or when the next edit to undo is an overview edit.
	 */
	public boolean isHeapWalkerActive() {
		return !canUndo()
				|| (getEditToBeUndone() instanceof HeapWalkerOverviewEdit);
	}

	/**
	 * Gives the state saved by the next edit to redo when that edit is a ScreenChangeEdit, and
	 * null otherwise; ScreenChangeEdit.redo reads it after advancing.
	 */
	public HeapWalkerViewState getCurrentViewState() {
		UndoableEdit edit = getEditToBeRedone();

		if ((edit != null) && (edit instanceof ScreenChangeEdit)) {
			return ((ScreenChangeEdit) edit).getSavedState();
		}
		else {
			return null;
		}
	}

	@Override
	public void undo() {
		pendingEdit = null;

		super.undo();
	}

	@Override
	public void undoTo(UndoEdit edit) {
		pendingEdit = null;

		super.undoTo(edit);
	}

	@Override
	public void redo() {
		pendingEdit = null;

		super.redo();
	}

	/**
	 * The current view, its state, the object set and the steps snapshot are captured before the
	 * steps are cleared, because the edit's undo restores exactly these.
	 */
	public void recordOverviewEdit() {
		ViewHost model = walker.getViewPanel();
		SelectionStepsPanel templateInfo = walker.getViewPanel().getSelectionStepsPanel();
		addEdit(new HeapWalkerOverviewEdit(this, model,
				model.getCurrentViewName(), model.getCurrentSnapshotState(),
				walker.getCurrentObjectSet(), templateInfo.snapshot()));

		templateInfo.clearSteps();
		walker.showOverview((HeapWalkerViewState) null);
	}

	public void recordScreenChange(String currentScreen,
			HeapWalkerViewState currentViewState, String targetScreen) {
		// While the summary is showing, the previous object set and selection are stored, so undo
		// returns to what was shown before the summary.
		boolean showingSummary = walker.isShowingSummary();
		ScreenChangeEdit edit = new ScreenChangeEdit(this, walker
				.getViewPanel(), currentScreen, currentViewState,
				targetScreen,
				showingSummary ? walker.getPreviousObjectSet() : walker.getCurrentObjectSet(),
				showingSummary ? walker.getPreviousSelection() : walker.getSelection(),
				showingSummary);
		if (showingSummary) {
			pendingEdit = edit;
		}
		addEdit(edit);
	}

	public void completePendingEdit(HeapDumpSetData redoSnapshot,
			HeapDumpSetCollection redoResponse) {
		if (pendingEdit != null) {
			pendingEdit.setRedoSnapshot(redoSnapshot);
			pendingEdit.setRedoResponse(redoResponse);
			pendingEdit = null;
		}
	}
}
