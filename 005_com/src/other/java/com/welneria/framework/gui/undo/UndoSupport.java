/*
 * Gives a text component undo and redo. Document edits are recorded in an UndoManager, or in an
 * open CompoundEdit. The undo and redo keystrokes are bound to actions through the component's
 * input and action maps. After each edit, undo, redo or clear, the actions' enabled state is set
 * from canUndo and canRedo. beginCompoundEdit and endCompoundEdit must be paired, and edits in
 * between become one undo step.
 */
package com.welneria.framework.gui.undo;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class UndoSupport implements Undoable, UndoableEditListener {
    public static final String UNDO_NAME = "undo";
    public static final String REDO_NAME = "redo";

    private UndoManager undoManager;
    private UndoIcons undoAction;
    private RedoIcons redoAction;
    private CompoundEdit compoundEdit;

    private static UndoManager createUndoManager() {
        UndoManager um = new UndoManager();
        // The default manager keeps at most 300 edits, and UndoManager trims older ones beyond
        // that.
        um.setLimit(300);
        return um;
    }

    public UndoSupport(JTextComponent component) {
        this(component, createUndoManager());
    }

    public UndoSupport(JTextComponent component, UndoManager undoManager) {
        this.undoManager = undoManager;

        component.getDocument().addUndoableEditListener(this);
        InputMap inputMap = component.getInputMap();
        // getInputMap() with no argument is the focused-component map, so the shortcuts work only
        // while this component has focus. The input map links keystroke to name and the action map
        // links name to action, and both are needed.
        inputMap.put(UndoIcons.shortcut, UNDO_NAME);
        inputMap.put(RedoIcons.shortcut, REDO_NAME);

        undoAction = new UndoIcons(this);
        redoAction = new RedoIcons(this);

        ActionMap actionMap = component.getActionMap();
        actionMap.put(UNDO_NAME, undoAction);
        actionMap.put(REDO_NAME, redoAction);

        // Sets the initial state, which is disabled unless a supplied manager already holds edits.
        updateActions();
    }


    public UndoIcons getUndoAction() {
        return undoAction;
    }

    public RedoIcons getRedoAction() {
        return redoAction;
    }


    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        UndoableEdit edit = e.getEdit();

        // While a compound edit is open the manager does not see the edits, so canUndo is
        // unchanged until it ends.
        if (compoundEdit!=null) {
            compoundEdit.addEdit(edit);
        } else {
            undoManager.addEdit(edit);
        }

        updateActions();
    }

    @Override
    public void undo() {
        try {
            undoManager.undo();
        } catch (CannotUndoException cue) {
            cue.printStackTrace();
        }
        updateActions();
    }

    @Override
    public void redo() {
        try {
            undoManager.redo();
        } catch (CannotRedoException e) {
            e.printStackTrace();
        }
        updateActions();
    }


    private void updateActions() {
        undoAction.setEnabled(undoManager.canUndo());
        redoAction.setEnabled(undoManager.canRedo());
    }

    public void clearHistory() {
        undoManager.discardAllEdits();
        updateActions();
    }

    public void beginCompoundEdit() {
        // Calling this again before endCompoundEdit replaces the open edit, and edits gathered in
        // it never reach the manager.
        compoundEdit = new CompoundEdit();
    }

    public void endCompoundEdit() {
        // Throws NullPointerException if no compound edit was begun.
        compoundEdit.end();
        undoManager.addEdit(compoundEdit);
        compoundEdit = null;
    }

    public boolean canUndo() {
        return undoManager.canUndo();
    }

    public boolean canRedo() {
        return undoManager.canRedo();
    }
}
