/*
 * Extends Swing's UndoManager so its owning UndoSupport can list its undoable and redoable edits,
 * filtered to the owner's edit class. It can also undo back to a chosen edit while the owner's
 * inUndoRedo flag is raised. Undo lists run from the first stored edit to the next edit to undo,
 * and redo lists run from the next edit to redo to the last.
 */
package com.zendeno.frontend.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

class TypedUndoManager extends UndoManager {

	final UndoSupport owner;
	
	TypedUndoManager(UndoSupport owner) {
		super();
		this.owner=owner;
	}

	protected UndoableEdit editToBeUndone() {
		return (UndoableEdit) super.editToBeUndone();
	}

	protected UndoableEdit editToBeRedone() {
		return (UndoableEdit) super.editToBeRedone();
	}

	final List collectUndoEdits() {
		// With nothing to undo, the edit is null and indexOf gives -1, so collectEdits returns an
		// empty list.
		return collectEdits(0, edits.indexOf(editToBeUndone()));
	}

	final List collectRedoEdits() {
		return collectEdits(edits.indexOf(editToBeRedone()), edits.size() - 1);
	}

	private List collectEdits(int startIndex, int endIndex) {
		List l = new ArrayList();
		if ((startIndex >= 0) && (endIndex >= 0)) {
			for (int i = startIndex; i <= endIndex; i++) {
				UndoableEdit e = (UndoableEdit) edits.get(i);
				// Only instances of the owner's edit class or its subclasses are kept, so filler
				// edits such as the AbstractUndoableEdit from discardRedo are skipped.
				if (owner.getEditClass().isAssignableFrom(e.getClass())) {
					l.add(owner.getEditClass().cast(e));
				}
			}
		}
		return l;
	}

	final void undoToEdit(UndoEdit edit) {
		owner.inUndoRedo = true;
		// The finally block clears the flag even when undoTo throws.
		try {
			super.undoTo(edit);
		} finally {
			owner.inUndoRedo = false;
		}
	}

}
