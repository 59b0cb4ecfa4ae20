/*
 * Undoable edit recorded when the heap walker goes back to its overview; it holds what was on
 * screen before. Undo restores the object set, the screen, the view state and the selection steps
 * saved at construction. Redo shows the walker's snapshot set, clears the steps and shows the
 * overview with the state captured during undo.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.selection.view.ViewHost;

public class HeapWalkerOverviewEdit extends HeapWalkerEdit {

	private String screenName;
	private HeapWalkerViewState savedState;
	private HeapWalkerViewState redoState;
	private HeapDumpSetData snapshot;
	private StepSnapshot tree;

	public HeapWalkerOverviewEdit(HeapWalkerUndoSupport support,
			ViewHost model, String screenName, HeapWalkerViewState savedState,
			HeapDumpSetData snapshot, StepSnapshot tree) {
		super(support, model);

		this.screenName = screenName;
		this.savedState = savedState;
		this.snapshot = snapshot;
		this.tree = tree;
	}

	@Override
	public void undo() {
		super.undo();

		ViewHost model = getModel();
		// The state is captured on the first undo, and on later undos only when the walker is not
		// inside an undo/redo run.
		if (redoState == null || !getWalker().isInUndoRedo()) {
			redoState = model.getCurrentSnapshotState();
		}

		HeapWalkerView walker = model.getHeapWalker();
		walker.showObjectSet(snapshot);
		model.showView(screenName, true, false, savedState);
		walker.getPopupAction().setEnabled(true);

		model.getSelectionStepsPanel().restore(tree);
	}

	@Override
	public void redo() {
		super.redo();

		ViewHost model = getModel();
		HeapWalkerView walker = model.getHeapWalker();
		walker.showObjectSet(walker.getSnapshotSet());
		model.getSelectionStepsPanel().clearSteps();
		walker.showOverview(redoState);
	}

	@Override
	public String presentationName() {
		return "Heap Walker Overview";
	}

	/**
	 * Returns null, so SelectionStep.goBack, which compares against a non-null snapshot, never
	 * matches this edit.
	 */
	@Override
	public HeapDumpSetData createRequest() {
		return null;
	}
}
