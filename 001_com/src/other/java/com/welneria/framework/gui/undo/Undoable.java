/*
 * Base edit type with the defaults UndoHistory relies on: no edit cancels another, and applyEdit
 * does nothing.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.edit.Edit;

import javax.swing.undo.AbstractUndoableEdit;

public class Undoable extends AbstractUndoableEdit {
    public <I extends Undoable> boolean cancelsWith(I edit) {
        return false;
    }

    public void applyEdit(Edit edit) {
    }
}
