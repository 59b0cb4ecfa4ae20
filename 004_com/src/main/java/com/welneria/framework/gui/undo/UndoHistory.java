package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.actions.RedoAction;
import com.welneria.framework.gui.undo.actions.UndoAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Handles UI for undo/redo operations, and keeps track of relevant
 * information about the edit history.
 */
public abstract class UndoHistory<I extends ManagedEdit> implements UndoControl {

	private HistoryManager history;
	private UndoAction undoAction;
	private RedoAction redoAction;
	/**
	 * True only while undoToEdit or redoToEdit runs; it is reset in a finally block so a failed step cannot
	 * leave it set.
	 */
	private boolean applying = false;

	protected UndoHistory() {
		history = new HistoryManager();
		// The action constructors call isMultiStep, undoDescription and redoDescription while this
		// constructor runs, so subclass overrides see their own fields still unset.
		undoAction = new UndoAction(this);
		redoAction = new RedoAction(this);
	}

	protected abstract Class<I> editClass();
	public abstract String undoDescription();
	public abstract String redoDescription();

	public UndoAction getUndoAction() {
		return undoAction;
	}

	public RedoAction getRedoAction() {
		return redoAction;
	}

	public boolean isApplying() {
		return applying;
	}

	/**
	 * Get the subset of edits that are eligible to be Undone. Does not
	 * include edits that have already been undone.
	 */
	public List<I> getUndoableEdits() {
		return history.undoEdits();
	}

	/**
	 * Get the subset of edits that are eligible to be Redone. Does not
	 * include edits that have already been redone.
	 */
	public List<I> getRedoableEdits() {
		return history.redoEdits();
	}

	/**
	 * Default single-step mode gives the actions backward/forward labels, arrow icons and the
	 * Alt+arrow shortcuts.
	 */
	public boolean isMultiStep() {
		return false;
	}

	public void clear() {
		history.discardAllEdits();
		refreshButtons();
	}

	public void undoTo(I managedEdit) {
		history.undoToEdit(managedEdit);
	}

	public void redoTo(I managedEdit) {
		history.redoToEdit(managedEdit);
	}

	@Override
	public void undo() {
		if (canUndo()) {
			performUndo();
		}
	}

	@Override
	public void redo() {
		if (canRedo()) {
			performRedo();
		}
	}

	/**
	 * Skips the canUndo check; a refused undo is ignored and the buttons are refreshed either way.
	 */
	public void performUndo() {
		try {
			history.undo();
		} catch (CannotUndoException e) {
			// This is OK, don't worry about it.
		}
		refreshButtons();
	}

	public void performRedo() {
		try {
			history.redo();
		} catch (CannotRedoException e) {
			// This is OK, don't worry about it.
		}
		refreshButtons();
	}

	public void addEdit(I managedEdit) {
		history.addEdit(managedEdit);
		refreshButtons();
	}

	public boolean canUndo() {
		return history.canUndo();
	}

	public boolean canRedo() {
		return history.canRedo();
	}

	/**
	 * Adding any edit makes UndoManager drop everything after the current position, so this clears
	 * redo history. The barrier is not of editClass, so the edit lists and peekUndoEdit skip it.
	 */
	public void insertBarrier() {
		if (history.canRedo()) {
			history.addEdit(new AbstractUndoableEdit());
			refreshButtons();
		}
	}

	/**
	 * Runs later on the event thread and reads the history then, not at call time.
	 */
	public void refreshButtons() {
		SwingUtils.runLater(() -> {
			undoAction.setEnabled(history.canUndo());
			redoAction.setEnabled(history.canRedo());
		});
	}

	public void disableButtons() {
		SwingUtils.runLater(() -> {
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
		});
	}

	/**
	 * Returns null when there is nothing to undo or the next edit is not of editClass, such as a
	 * barrier.
	 */
	public I peekUndoEdit() {
		if (canUndo()) {
			UndoableEdit edit = editToBeUndone2();
			if (editClass().isAssignableFrom(edit.getClass())) {
				return editClass().cast(edit);
			}
		}
		return null;
	}

	// Scoped method for UndoHistory
	protected UndoableEdit editToBeUndone2() {
		return history.editToBeUndone();
	}

	// Scoped method for UndoHistory
	protected UndoableEdit editToBeRedone2() {
		return history.editToBeRedone();
	}

	private class HistoryManager extends UndoManager {

		public HistoryManager() {
			// UndoManager discards the oldest edits beyond 25.
			setLimit(25);
		}

		/**
		 * Re-declared here so the enclosing UndoHistory can call it; the protected method
		 * inherited from UndoManager is out of reach from this package.
		 */
		@Override
		protected UndoableEdit editToBeUndone() {
			return super.editToBeUndone();
		}

		@Override
		protected UndoableEdit editToBeRedone() {
			return super.editToBeRedone();
		}

		private List<I> undoEdits() {
			// From the oldest edit through the next one to undo. For edits [a, b, c] with b next,
			// this gives a and b; with nothing to undo, indexOf yields -1 and the list is empty.
			return collectEdits(0, edits.indexOf(editToBeUndone()));
		}

		private List<I> redoEdits() {
			// From the next edit to redo through the newest; -1 when nothing is redoable gives an
			// empty list.
			return collectEdits(edits.indexOf(editToBeRedone()), edits.size() - 1);
		}

		private List<I> collectEdits(int from, int to) {
			List<I> list = new ArrayList<I>();
			if (from >= 0 && to >= 0) {
				for (int l = from; l <= to; l++) {
					UndoableEdit edit = edits.get(l);
					if (editClass().isAssignableFrom(edit.getClass())) {
						list.add(editClass().cast(edit));
					}
				}
			}
			return list;
		}

		private void undoToEdit(I managedEdit) {
			applying = true;
			try {
				super.undoTo(managedEdit);
			} finally {
				applying = false;
			}
		}

		private void redoToEdit(I managedEdit) {
			applying = true;
			try {
				super.redoTo(managedEdit);
			} finally {
				applying = false;
			}
		}
	}
}
