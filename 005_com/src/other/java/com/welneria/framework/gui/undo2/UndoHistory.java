/*
 * An undo history for one edit type that wraps an UndoManagerBase and keeps an undo and a redo
 * toolbar action in step with it. Callers record changes with postEdit and move through them with
 * undo, redo, recordEdit and recordRedoEdit. The performing flag is set while the manager applies
 * edits, so that postEdit ignores changes raised in that window. Each operation that changes the
 * history ends with updateActions, which refreshes the enabled state of both actions.
 */
package com.welneria.framework.gui.undo2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.EditScope;
import com.welneria.framework.gui.undo.UndoManagerBase;
import com.welneria.framework.gui.undo.action.RedoAction;
import com.welneria.framework.gui.undo.action.UndoAction;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public abstract class UndoHistory<I extends UndoableChange> implements UndoRedoControls {
	/**
	 * This initializer runs during UndoHistory construction, so an overriding getMaxEdits sees
	 * subclass fields still at their defaults.
	 */
	private UndoManagerBase<I> undoManager = new UndoManagerBase<I>(getMaxEdits()) {
		@Override
		protected Class<I> getEditClass() {
			return UndoHistory.this.getEditClass();
		}
		// This is the hook through which an edit receives applyChange with the scope.
		@Override
		protected void notifyEdit(I edit, EditScope scope) {
			edit.applyChange(scope);
		}
		// The flag is cleared in finally, even when the base call throws.
		public void redoToEdit(I edit) {
			performing = true;
			try {
				super.undoToEdit(edit);
			} finally {
				performing = false;
			}
		}
		public void undoToEdit(I edit) {
			performing = true;
			try {
				super.redoToEdit(edit);
			} finally {
				performing = false;
			}
		}
		@Override
		public void undoTo(AbstractUndoableEdit edit) {
			undoToEdit((I)edit);
		}
		@Override
		public void redoTo(AbstractUndoableEdit edit) {
			redoToEdit((I)edit);
		}
	};

	/**
	 * Building the actions calls setEnabled, which calls getUndoDescription and getRedoDescription
	 * on this history before any subclass fields are set.
	 */
	private UndoAction<I> undoAction = new UndoAction<>(this);
	private RedoAction<I> redoAction = new RedoAction<>(this);
	private boolean performing;

	protected UndoHistory() {
	}

	protected int getMaxEdits() {
		// This default of 25 is passed to the manager's constructor.
		return 25;
	}

	protected abstract Class<I> getEditClass();

	public abstract String getUndoDescription();

	public abstract String getRedoDescription();

	public UndoAction<I> getUndoAction() {
		return undoAction;
	}

	public RedoAction<I> getRedoAction() {
		return redoAction;
	}

	public boolean hasUndoEdits() {
		// The result is the manager's isApplying state.
		return undoManager.isApplying();
	}

	public List<I> getUndoEdits() {
		return undoManager.getUndoEdits();
	}

	public List<I> getRedoEdits() {
		return undoManager.getRedoEdits();
	}

	public boolean usesUndoLabels() {
		return false;
	}

	/*= Basic undo/redo ================================================*/

	public void clearHistory() {
		undoManager.discardAllEdits();
		updateActions();
	}

	public void recordEdit(I change) {
		undoManager.undoToEdit(change);
		updateActions();
	}

	public void recordRedoEdit(I change) {
		undoManager.redoToEdit(change);
		updateActions();
	}

	@Override
	public void undoIfPossible() {
		if (canUndo()) {
			undo();
		}
	}

	@Override
	public void redoIfPossible() {
		if (canRedo()) {
			redo();
		}
	}

	public void undo() {
		// The hook runs before the flag is set and before the manager is touched.
		prepareUndoRedo();
		try {
			performing = true;
			undoManager.undo();
		} catch (CannotUndoException ex) {
			// nothing to undo
		} finally {
			performing = false;
		}
		updateActions();
	}

	public void redo() {
		prepareUndoRedo();
		try {
			performing = true;
			undoManager.redo();
		} catch (CannotRedoException ex) {
			// nothing to redo
		} finally {
			performing = false;
		}
		updateActions();
	}

	/** Implement in subclass to detect when undo or redo is triggered */
	protected void prepareUndoRedo() {
	}

	public void postEdit(I change) {
		// Changes reported while an undo or redo is applied are dropped, so applying an edit does
		// not record a new one.
		if (!performing) {
			UndoableChange applied = peekUndoEdit();
			// The null check covers an empty history and entries that are not of the edit class,
			// such as the boundaries from addBoundary.
			if (applied != null && applied.canMerge(change)) {
				// a mergeable last edit is undone instead of recording the new change
				undo();
			} else {
				undoManager.addEdit(change);
				updateActions();
			}
		}
	}

	public boolean canUndo() {
		return undoManager.canUndo();
	}

	public boolean canRedo() {
		return undoManager.canRedo();
	}

	/**
	 * Adds an empty edit when redo is possible.
	 */
	public void addBoundary() {
		if (undoManager.canRedo()) {
			// A plain AbstractUndoableEdit is not of the edit class, so peekUndoEdit returns null
			// while it is on top.
			undoManager.addEdit(new AbstractUndoableEdit());
			updateActions();
		}
	}

	/*= Action / Button controller =====================================*/

	public void updateActions() {
		// Both states are read when the queued task runs, not when it is queued.
		SwingUtils.runLater(() -> {
			undoAction.setEnabled(undoManager.canUndo());
			redoAction.setEnabled(undoManager.canRedo());
		});
	}

	public void disableActions() {
		SwingUtils.runLater(() -> {
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
		});
	}

	/*= Peek controller ================================================*/

	public I peekUndoEdit() {
		if (canUndo()) {
			UndoableEdit edit = getEditToBeUndone();
			// The type check guards the cast: entries of other types yield null instead of a
			// ClassCastException.
			if (getEditClass().isAssignableFrom(edit.getClass())) {
				return getEditClass().cast(edit);
			}
		}
		return null;
	}

	public I peekRedoEdit() {
		if (canRedo()) {
			UndoableEdit edit = getEditToBeRedone();
			if (getEditClass().isAssignableFrom(edit.getClass())) {
				return getEditClass().cast(edit);
			}
		}
		return null;
	}

	protected UndoableEdit getEditToBeUndone() {
		return undoManager.editToBeUndone();
	}

	protected UndoableEdit getEditToBeRedone() {
		return undoManager.editToBeRedone();
	}

	/*= Compound editing ===============================================*/

	public void endCompoundEdit() {
		undoManager.notifyEdits();
	}
}
