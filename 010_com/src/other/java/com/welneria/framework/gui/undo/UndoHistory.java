/*
 * Undo history for one edit type, backed by a bounded EditHistory and driving a paired undo and
 * redo action. Edits enter through addEdit, pushEdit or recordEdit. Undo and redo run with the
 * applying flag set, so changes they cause are not added again. Each state change ends with
 * updateButtons, which enables the actions on the event thread from canUndo and canRedo; with
 * isOrdered false by default, the actions present themselves as back and forward navigation.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.history.EditContext;
import com.welneria.framework.gui.history.EditHistory;
import com.welneria.framework.gui.undo.actions.RedoAction;
import com.welneria.framework.gui.undo.actions.UndoAction;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public abstract class UndoHistory<I extends ChangeEdit> implements NavigationHistory {

	/**
	 * getMaxEdits is called during field initialization, before any subclass constructor body
	 * runs, so an override must not depend on subclass fields; the default is 25.
	 */
	private EditHistory<I> history = new EditHistory<I>(getMaxEdits()) {
		@Override
		protected Class<I> getEditType() {
			return getEditClass();
		}
		@Override
		protected void apply(I edit, EditContext context) {
			edit.applyTo(context);
		}
		
		// Keeps applying true for the whole push and resets it in finally, even if the push
		// throws.
		public void guardedPush(I edit) {
			applying = true;
			try {
				super.push(edit);
			} finally {
				applying = false;
			}
		}
		public void guardedRecord(I edit) {
			applying = true;
			try {
				super.record(edit);
			} finally {
				applying = false;
			}
		}
		@Override
		public void record(AbstractUndoableEdit edit) {
			guardedRecord((I) edit);
		}
		@Override
		public void push(AbstractUndoableEdit edit) {
			guardedPush((I) edit);
		}
	};

	/**
	 * Both actions are built during field initialization, and their constructors call isOrdered
	 * and the undo and redo name getters, so those overrides also run before subclass
	 * constructors.
	 */
	private UndoAction<I> undoAction = new UndoAction<I>(this);
	private RedoAction<I> redoAction = new RedoAction<I>(this);
	
	// Set while edits are being applied, so that their changes are not recorded again
	private boolean applying;
	
	protected UndoHistory() {
	}
	
	protected int getMaxEdits() {
		return 25;
	}
	
	protected abstract Class<I> getEditClass();

	public abstract String getUndoName();
	public abstract String getRedoName();
	
	public UndoAction<I> getUndoAction() {
		return undoAction;
	}

	public RedoAction<I> getRedoAction() {
		return redoAction;
	}
	
	public boolean hasEdits() {
		return history.hasEdits();
	}
	
	public List<I> getUndoEdits() {
		return history.getUndoEdits();
	}

	public List<I> getRedoEdits() {
		return history.getRedoEdits();
	}
	
	public boolean isOrdered() {
		return false;
	}

	public void discardAll() {
		history.discardAllEdits();
		updateButtons();
	}
	
	public void pushEdit(I ue) {
		history.push(ue);
		updateButtons();
	}
	
	public void recordEdit(I ue) {
		history.record(ue);
		updateButtons();
	}
	
	/**
	 * Ignored while applying. If the newest undoable edit accepts ue through mergeWith, the
	 * history steps back one edit and drops its redo edits, and ue itself is not stored; otherwise
	 * ue is added.
	 */
	public void addEdit(I ue) {
		if (!applying) {
			ChangeEdit lastEdit = peekUndoEdit();
			if (lastEdit != null && lastEdit.mergeWith(ue)) {
				performUndo();
				history.discardRedoEdits();
			} else {
				history.addEdit(ue);
			}
			updateButtons();
		}
	}

	@Override
	public void goBack() {
		if (canUndo()) {
			performUndo();
		}
	}
	
	@Override
	public void goForward() {
		if (canRedo()) {
			performRedo();
		}
	}

	/**
	 * A CannotUndoException is swallowed; the flag is cleared and the buttons are refreshed either
	 * way.
	 */
	public void performUndo() {
		beforeChange();
		try {
			applying = true;
			history.undo();
		} catch (CannotUndoException cue) {
		} finally {
			applying = false;
		}
		updateButtons();
	}

	public void performRedo() {
		beforeChange();
		try {
			applying = true;
			history.redo();
		} catch (CannotRedoException cre) {
		} finally {
			applying = false;
		}
		updateButtons();
	}

	protected void beforeChange() {}

	public boolean canUndo() {
		return history.canUndo();
	}

	public boolean canRedo() {
		return history.canRedo();
	}
	
	/**
	 * Only acts when redo is possible. The added edit is a plain AbstractUndoableEdit, not a
	 * ChangeEdit, so peekUndoEdit returns null while it is next to undo.
	 */
	public void addPlaceholderEdit() {
		if (history.canRedo()) {
			history.addEdit(new AbstractUndoableEdit());
			updateButtons();
		}
	}
	
	public void updateButtons() {
		GuiUtils.runOnEdt(() -> {
			undoAction.setEnabled(history.canUndo());
			redoAction.setEnabled(history.canRedo());
		});
	}

	public void disableButtons() {
		GuiUtils.runOnEdt(() -> {
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
		});
	}
	
	public I peekUndoEdit() {
		if (canUndo()) {
			UndoableEdit edit = getEditToBeUndone();
			if(getEditClass().isAssignableFrom(edit.getClass())) {
				return getEditClass().cast(edit);
			}
		}
		return null;
	}

	public I peekRedoEdit() {
		if (canRedo()) {
			UndoableEdit edit = getEditToBeRedone();
			if(getEditClass().isAssignableFrom(edit.getClass())) {
				return getEditClass().cast(edit);
			}
		}
		return null;
	}

	protected UndoableEdit getEditToBeUndone() {
		return history.editToBeUndone();
	}

	protected UndoableEdit getEditToBeRedone() {
		return history.editToBeRedone();
	}
	
	public void finish() {
		history.finish();
	}

}
