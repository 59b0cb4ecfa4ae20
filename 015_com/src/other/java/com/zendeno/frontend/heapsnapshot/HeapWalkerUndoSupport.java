/*
 * Undo support for one heap walker frame that records overview and screen change edits. A screen
 * change recorded while the frame still waits for a selection result takes the previous snapshot
 * and query, and it is kept as pendingEdit until completeEdit supplies the new snapshot and query.
 * Reset, discard and close drop the pending edit, so a late completeEdit leaves the history
 * unchanged.
 */
package com.zendeno.frontend.heapsnapshot;

import com.zendeno.core.snapshot.heap.ObjectSet;
import com.zendeno.core.snapshot.heap.QueryResult;
import com.zendeno.frontend.common.gui.undo.AbstractUndoSupport;
import com.zendeno.frontend.heap.walker.view.HeapWalkerView;

import javax.swing.undo.UndoableEdit;

public class HeapWalkerUndoSupport extends AbstractUndoSupport<HeapWalkerEdit> {

	private HeapWalkerFrame frame;
	private ScreenChangeEdit pendingEdit;

	public HeapWalkerUndoSupport(HeapWalkerFrame frame) {
		this.frame = frame;
	}

	@Override
	protected Class<HeapWalkerEdit> getEditClass() {
		return HeapWalkerEdit.class;
	}

	@Override
	public String getPresentationName() {
		return "heap walker";
	}

	public HeapWalkerFrame getFrame() {
		return frame;
	}

	/**
	 * True when there is nothing to undo or when the next undo is an overview edit.
	 */
	public boolean isUndoable() {
		return !canUndoEdit() || getNextUndoEdit() instanceof HeapWalkerOverviewEdit;
	}

	/**
	 * ScreenChangeEdit.redo uses this to take the selection of the next redo screen change; any
	 * other kind of edit yields null.
	 */
	public ScreenSelection getLastSelection() {
		UndoableEdit edit = getNextRedoEdit();
		if (edit instanceof ScreenChangeEdit) {
			return ((ScreenChangeEdit) edit).getSelection();
		} else {
			return null;
		}
	}

	@Override
	public void onReset() {
		pendingEdit = null;
		super.onReset();
	}

	@Override
	public void onDiscard() {
		pendingEdit = null;
		super.onDiscard();
	}

	@Override
	public void onClose() {
		pendingEdit = null;
		super.onClose();
	}

	public void recordOverview() {
		HeapWalkerView view = frame.getHeapWalkerView();
		SelectionStepsPanel stepsPanel = frame.getHeapWalkerView().getStepsPanel();

		// The screen, selection, snapshot and step state are captured before the steps are trimmed
		// and home is shown, so undo can restore them.
		registerEdit(new HeapWalkerOverviewEdit(this, view, view.getScreenName(), view.getSelection(), frame.getCurrentSnapshot(), stepsPanel.getState()));

		stepsPanel.trimToFirstStep();
		frame.showHome((ScreenSelection) null);
	}

	public void recordScreenChange(String name, ScreenSelection selectionState, String screenName) {
		boolean pending = frame.isSelectionPending();
		ScreenChangeEdit edit = new ScreenChangeEdit(this, frame.getHeapWalkerView(), name, selectionState,
				screenName,
				pending ? frame.getPreviousSnapshot() : frame.getCurrentSnapshot(),
				pending ? frame.getPreviousQueryResult() : frame.getCurrentQueryResult(),
				pending);

		if (pending) {
			pendingEdit = edit;
		}

		registerEdit(edit);
	}

	public void completeEdit(ObjectSet snapshot, QueryResult query) {
		// Without a pending edit, the call does nothing; afterwards the edit is released, so a
		// second call has no effect.
		if (pendingEdit != null) {
			pendingEdit.setNewSnapshot(snapshot);
			pendingEdit.setNewQuery(query);
			pendingEdit = null;
		}
	}


}
