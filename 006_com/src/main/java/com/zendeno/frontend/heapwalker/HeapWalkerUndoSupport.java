package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.window.ManagedWindow;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.undo.UndoableEdit;

public class HeapWalkerUndoSupport extends ManagedWindow {

	private HeapWalkerView walker;
	private ScreenChangeEdit pendingEdit;

	public HeapWalkerUndoSupport(HeapWalkerView walker) {
		this.walker = walker;
	}

	@Override
	protected Class getShortcuts() {
		return HeapWalkerEdit.class;
	}

	@Override
	public String presentationName() {
		return "heap walker";
	}

	public HeapWalkerView getWalker() {
		return walker;
	}

	/**
	 * Active when there is no history, or when the most recent edit is an overview edit.
	 */
	public boolean isHeapWalkerActive() {
		return !hasUndoableEdits()
				|| (getNextUndoEdit() instanceof HeapWalkerOverviewEdit);
	}

	public HeapWalkerViewState getCurrentViewState() {
		UndoableEdit edit = getNextRedoEdit();

		if ((edit != null) && (edit instanceof ScreenChangeEdit)) {
			return ((ScreenChangeEdit) edit).getSavedState();
		}
		else {
			return null;
		}
	}

	/**
	 * Any undo, redo or revert to mark drops the edit that still waits for its redo data, so late
	 * data cannot attach to the wrong edit.
	 */
	@Override
	public void performUndo() {
		pendingEdit = null;

		super.performUndo();
	}

	@Override
	public void revertToMark() {
		pendingEdit = null;

		super.revertToMark();
	}

	@Override
	public void performRedo() {
		pendingEdit = null;

		super.performRedo();
	}

	public void recordOverviewEdit() {
		ViewHost model = walker.getViewPanel();
		TemplateInfo templateInfo = walker.getViewPanel().getTemplateInfo();
		recordEdit(new HeapWalkerOverviewEdit(this, model,
				model.getScreenName(), model.getViewState(),
				walker.getCurrentObjectSet(), templateInfo.createSnapshot()));

		// The template steps are captured in the edit before they are cleared, so undo can restore
		// them.
		templateInfo.clear();
		walker.showOverview((HeapWalkerViewState) null);
	}

	public void recordScreenChange(String currentScreen,
			HeapWalkerViewState currentViewState, String targetScreen) {
		boolean showingSummary = walker.isShowingSummary();
		ScreenChangeEdit edit = new ScreenChangeEdit(this, walker
				.getViewPanel(), currentScreen, currentViewState,
				targetScreen,
				showingSummary ? walker.getPreviousObjectSet() : walker.getCurrentObjectSet(),
				showingSummary ? walker.getPreviousSelection() : walker.getSelection(),
				showingSummary);
		// When the summary is showing, the new object set is not known yet. The edit waits until
		// completePendingEdit supplies its redo snapshot and response.
		if (showingSummary) {
			pendingEdit = edit;
		}
		recordEdit(edit);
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
