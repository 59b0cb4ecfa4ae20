/*
 * Records a return to the heap walker overview so that it can be reversed. Undo brings back the
 * stored snapshot, screen, selection and selection steps. Redo goes back to the initial snapshot,
 * trims the steps to the first one and shows home with the selection captured at undo.
 */
package com.zendeno.frontend.heapsnapshot;

import com.zendeno.core.snapshot.heap.ObjectSet;
import com.zendeno.frontend.heap.walker.view.HeapWalkerView;

public class HeapWalkerOverviewEdit extends HeapWalkerEdit {

	private String screenName;
	private ScreenSelection selection;
	private ScreenSelection undoSelection;
	private ObjectSet snapshot;
	private SelectionStateSnapshot query;

	public HeapWalkerOverviewEdit(HeapWalkerUndoSupport walker, HeapWalkerView view,
			String screenName, ScreenSelection selection, ObjectSet snapshot, SelectionStateSnapshot query) {
		super(walker, view);
		this.screenName = screenName;
		this.selection = selection;
		this.snapshot = snapshot;
		this.query = query;
	}

	@Override
	public void undo() {
		super.undo();
		HeapWalkerView view = getView();

		// The current selection is captured on the first undo and on any undo outside a sequence,
		// so that redo can show home with it.
		if (undoSelection == null || !getWalker().isUndoingInSequence()) {
			undoSelection = view.getSelection();
		}

		HeapWalkerFrame frame = view.getFrame();
		frame.setSnapshot(snapshot);
		view.showScreen(screenName, true, false, selection);
		frame.getBackAction().setEnabled(true);
		view.getStepsPanel().restore(query);
	}

	@Override
	public void redo() {
		super.redo();
		HeapWalkerView view = getView();

		HeapWalkerFrame frame = view.getFrame();
		frame.setSnapshot(frame.getInitialSnapshot());
		view.getStepsPanel().trimToFirstStep();
		frame.showHome(undoSelection);
	}

	@Override
	public String describe() {
		return "Heap Walker Overview";
	}

	@Override
	public ObjectSet getSnapshot() {
		// Returns null, unlike ScreenChangeEdit, which returns its old snapshot.
		return null;
	}

}
