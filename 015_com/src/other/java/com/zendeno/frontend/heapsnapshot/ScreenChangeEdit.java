/*
 * Undo entry for a move between heap walker screens, sometimes with a change of snapshot. A
 * non-pending edit starts with equal old and new snapshots, so undo and redo only switch screens.
 * A pending edit has no new snapshot until setNewSnapshot, which also captures the selection step
 * used in its description. Undo pops a step and restores the old query, snapshot and screen; redo
 * applies the new query and snapshot again, pushes the last step and shows the target screen.
 */
package com.zendeno.frontend.heapsnapshot;

import com.zendeno.core.snapshot.heap.ObjectSet;
import com.zendeno.core.snapshot.heap.QueryResult;
import com.zendeno.frontend.heap.walker.view.HeapWalkerView;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ScreenChangeEdit extends HeapWalkerEdit {

	private String screenName;
	private ScreenSelection selection;
	private ScreenSelection undoSelection;
	private String targetScreen;
	private ObjectSet oldSnapshot;
	private ObjectSet newSnapshot;
	private SelectionStep viewState;
	private QueryResult oldQuery;
	private QueryResult newQuery;

	public ScreenChangeEdit(HeapWalkerUndoSupport walker, HeapWalkerView view, String screenName,
			ScreenSelection selection, String targetScreen,
			ObjectSet oldSnapshot, QueryResult oldQuery, boolean pending) {
		super(walker, view);
		this.screenName = screenName;
		this.selection = selection;
		this.targetScreen = targetScreen;
		this.oldSnapshot = oldSnapshot;
		this.oldQuery = oldQuery;
		if (!pending) {
			newSnapshot = oldSnapshot;
		}
	}

	@Override
	public ObjectSet getSnapshot() {
		return oldSnapshot;
	}

	public boolean hasChanged() {
		return oldSnapshot != newSnapshot;
	}

	public void setNewQuery(QueryResult newQuery) {
		this.newQuery = newQuery;
	}

	public void setNewSnapshot(ObjectSet newSnapshot) {
		this.newSnapshot = newSnapshot;
		viewState = getView().getFrame().createSelectionStep();
	}

	@Override
	public boolean addEdit(UndoableEdit undoable) {
		// Absorbs only edits whose class is exactly AbstractUndoableEdit, not its subclasses, so
		// they merge into this entry.
		return undoable.getClass() == AbstractUndoableEdit.class;
	}

	public ScreenSelection getSelection() {
		return selection;
	}

	@Override
	public void undo() {
		HeapWalkerView view = getView();
		saveSelection();
		// When undoing to a point, this edit only pops its step and leaves the query, snapshot and
		// screen unchanged.
		boolean performViewUpdate = getWalker().isUndoingToPoint();

		super.undo();

		HeapWalkerFrame frame = view.getFrame();
		if (oldSnapshot != newSnapshot) {
			if (newSnapshot != null) {
				SelectionStepsPanel stepsPanel = view.getStepsPanel();
				stepsPanel.popStep();
				if (!performViewUpdate) {
					// The frame's snapshot after the pop becomes the new snapshot, so a later redo
					// applies what was shown then.
					newSnapshot = frame.getCurrentSnapshot();
					stepsPanel.refreshSteps();
				}
			}

			if (!performViewUpdate) {
				restoreQuery(oldQuery);
				frame.setSnapshot(oldSnapshot);
			}
		}

		if (!performViewUpdate) {
			if (screenName.equals("home")) {
				frame.showHome(selection);
			} else {
				view.showScreen(screenName, true, false, selection);
				frame.getBackAction().setEnabled(true);
			}
		}
	}

	private void restoreQuery(QueryResult query) {
		getView().getFrame().setQueryResult(query);
	}

	public void saveSelection() {
		if (!getWalker().isUndoingInSequence()) {
			undoSelection = getView().getSelection();
		}
	}

	@Override
	public void redo() {
		super.redo();
		HeapWalkerView view = getView();

		HeapWalkerFrame frame = view.getFrame();
		if (oldSnapshot != newSnapshot) {
			restoreQuery(newQuery);
			frame.setSnapshot(newSnapshot);
			if (newSnapshot != null) {
				SelectionStep state = frame.getStepHistory().getLastStep();
				view.getStepsPanel().pushStep(state);
			}
		}

		// The selection of the next redo screen change comes first; the one saved at undo is used
		// only when there is none.
		ScreenSelection selectionState = getWalker().getLastSelection();
		if (selectionState == null) {
			selectionState = undoSelection;
		}
		view.showScreen(targetScreen, true, false, selectionState);
		frame.getBackAction().setEnabled(true);
	}

	@Override
	public String describe() {
		// A snapshot change is described by the captured step's description followed by its
		// summary in parentheses; otherwise only the target screen is named.
		if (hasChanged()) {
			return viewState.getDescription() + " (" + viewState.getSummary() + ")";
		} else {
			return "Screen change to " + targetScreen;
		}
	}

}
