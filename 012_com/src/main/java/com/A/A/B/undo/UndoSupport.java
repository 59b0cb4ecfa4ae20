/*
 * Undo and redo for one text component. It listens to the component's document, stores edits in an
 * UndoManager, binds shortcut+Z to undo and shortcut+Shift+Z to redo, and keeps both actions
 * enabled only while canUndo or canRedo holds. Between beginCompoundEdit and endCompoundEdit,
 * incoming edits are gathered into one CompoundEdit, so a single undo reverses them all.
 */
package com.A.A.B.undo;

import com.app.ui.ShortcutMenu;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class UndoSupport implements UndoableEditListener
{
    private static final String UNDO_KEY = "undo";
    private static final String REDO_KEY = "redo";

    private UndoManager manager = new UndoManager();

    private UndoAction undoAction;
    private RedoAction redoAction;

    private CompoundEdit compoundEdit;

    public UndoSupport (JTextComponent component)
    {
        // The UndoManager keeps at most 300 edits and drops the oldest ones beyond that.
        manager.setLimit(300);

        // Only edits made after this registration are recorded, so text already in the document
        // cannot be undone.
        component.getDocument().addUndoableEditListener(this);

        InputMap inputMap = component.getInputMap();
        KeyStroke undok = KeyStroke.getKeyStroke(KeyEvent.VK_Z, ShortcutMenu.shortcutMask);
        inputMap.put(undok, UNDO_KEY);

        KeyStroke redok = KeyStroke.getKeyStroke (KeyEvent.VK_Z,
                ShortcutMenu.shortcutMask | InputEvent.SHIFT_MASK);
        inputMap.put (redok, REDO_KEY);

        undoAction = new UndoAction(this, undok);
        redoAction = new RedoAction(this, redok);

        ActionMap actionMap = component.getActionMap();
        actionMap.put(UNDO_KEY, undoAction);
        actionMap.put(REDO_KEY, redoAction);

        // The manager starts empty, so both actions start disabled.
        updateActions();
    }

    public UndoAction getUndoAction()
    {
        return undoAction;
    }

    public RedoAction getRedoAction()
    {
        return redoAction;
    }

    public void undoableEditHappened (UndoableEditEvent e)
    {
        UndoableEdit edit = e.getEdit();
        if (compoundEdit != null)
        {
            // While a compound edit is open, edits go only into it, so canUndo does not change
            // until endCompoundEdit hands it to the manager.
            compoundEdit.addEdit(edit);
        }
        else
        {
            manager.addEdit(edit);
        }

        updateActions();
    }

    public void undo()
    {
        try
        {
            manager.undo();
        }
        catch (CannotUndoException e)
        {
            // When there is nothing to undo, the exception is printed rather than rethrown, and
            // the enabled states are still refreshed.
            e.printStackTrace();
        }
        updateActions();
    }

    public void redo()
    {
        try
        {
            manager.redo();
        }
        catch (CannotRedoException e)
        {
            // When there is nothing to redo, the exception is printed rather than rethrown, and
            // the enabled states are still refreshed.
            e.printStackTrace();
        }
        updateActions();
    }

    private void updateActions()
    {
        undoAction.setEnabled (manager.canUndo());

        redoAction.setEnabled (manager.canRedo());
    }

    public void discardEdits()
    {
        // Empties both the undo and redo history and disables both actions.
        manager.discardAllEdits();
        updateActions();
    }

    public void beginCompoundEdit()
    {
        // A second call before endCompoundEdit replaces the open compound edit with an empty one.
        compoundEdit = new CompoundEdit();
    }

    public void endCompoundEdit()
    {
        // end closes the compound so it undoes as one unit. Without a prior beginCompoundEdit this
        // throws NullPointerException. Enabled states are not refreshed here, so they update on
        // the next edit, undo, redo or discard.
        compoundEdit.end();
        manager.addEdit(compoundEdit);
        compoundEdit = null;
    }
}
