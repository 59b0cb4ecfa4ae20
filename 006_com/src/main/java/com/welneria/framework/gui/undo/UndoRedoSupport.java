package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.KeyBindings;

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

/**
 * Provides undo/redo capability to a text component. When applied to a text component, binds the keystrokes on the text component and
 * sets up actions which work with these actions. Also listens to edits of the document and manages the undo/redo
 * history list so the user can undo/redo the changes
 */
public class UndoRedoSupport implements Undoable, UndoableEditListener {
    public static final String UNDO_ACTION_KEY = "undo";
    public static final String REDO_ACTION_KEY = "redo";
    private UndoManager manager = new UndoManager();
    private UndoAction undoAction;
    private RedoAction redoAction;
    private CompoundEdit compoundEdit;
	/**
	 * Undo is shortcut+Z; redo below is the same key with Shift added, so the two strokes differ
	 * only by the Shift mask.
	 */
	public static final KeyStroke UNDO_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.SHORTCUT_MASK); 
	private static final KeyStroke REDO_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.SHORTCUT_MASK | InputEvent.SHIFT_MASK); 

    public UndoRedoSupport(JTextComponent comp) {
        // At most 300 edits are kept; the oldest are dropped once the limit is passed.
        manager.setLimit(300);
        // Listens on the document current at construction; if the component later gets a new
        // document, its edits are not recorded.
        comp.getDocument().addUndoableEditListener(this);
        InputMap map = comp.getInputMap();
		// The input map binds the keystroke to a string key, and the action map below binds that
		// key to the action; both maps are needed for the keystroke to fire.
		map.put(UNDO_KEY_STROKE, UNDO_ACTION_KEY);
        map.put(REDO_KEY_STROKE, REDO_ACTION_KEY);
        undoAction = new UndoAction(this, UNDO_KEY_STROKE);
        redoAction = new RedoAction(this, REDO_KEY_STROKE);
        ActionMap actions = comp.getActionMap();
		actions.put(UNDO_ACTION_KEY, undoAction);
        actions.put(REDO_ACTION_KEY, redoAction);
        // Starts with both actions disabled, since the manager has no edits yet.
        updateActionStates();
    }
    
    public UndoAction getUndoAction() {
        return undoAction;
    }

    public RedoAction getRedoAction() {
        return redoAction;
    }

    // UndoableEditListener interface ================================
    public void undoableEditHappened ( UndoableEditEvent e )
    {
        UndoableEdit edit = e.getEdit();
        // While a compound edit is open, edits are gathered into it and reach the manager only
        // when endCompoundEdit runs, so canUndo does not change until then.
        if ( compoundEdit != null )
        {
        	compoundEdit.addEdit ( edit );
        }
        else
        {
        	manager.addEdit ( edit );
        }
        updateActionStates();
    }
    
    // Undoable interface ===============================
    public void undo() {
        try {
            manager.undo();
        } catch (CannotUndoException x) {
			x.printStackTrace();
        }
        updateActionStates();
    }
    
    public void redo() {
        try {
            manager.redo();
        } catch (CannotRedoException x) {
			x.printStackTrace();
        }
        updateActionStates();
    }

    private void updateActionStates()
    {
        undoAction.setEnabled ( manager.canUndo() );
        redoAction.setEnabled ( manager.canRedo() );
    }

    
    /** Clears the queue of saved edits from previous
     * actions. Used when the content of the component changes
     * not via the user of the component.
     */
    public void clearHistory() {
        manager.discardAllEdits();
        updateActionStates();
    }
    
    /**
     * Replaces any compound edit already open, and the edits gathered in it are lost; calls do not
     * nest.
     */
    public void beginCompoundEdit()
    {
    	this.compoundEdit = new CompoundEdit();
    }
    
    /**
     * Must follow beginCompoundEdit; otherwise compoundEdit is null and end() throws. Action
     * states are not refreshed here.
     */
    public void endCompoundEdit()
    {
    	compoundEdit.end();
    	manager.addEdit ( compoundEdit );
    	compoundEdit = null;
    }
}
