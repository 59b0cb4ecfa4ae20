/*
 * Connects a text component's document to a Swing UndoManager capped at 300 edits. It binds
 * shortcut+Z to undo and shortcut+Shift+Z to redo through the component's input and action maps.
 * Each received edit, undo, redo and reset refreshes the enabled state of both actions from
 * canUndo and canRedo. Between beginCompoundEdit and endCompoundEdit, incoming edits are gathered
 * into one CompoundEdit so they undo as a single step.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.KeyBindings;

import java.awt.Event;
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
 * Undo Support
 */
public class UndoSupport implements Undoable, UndoableEditListener{
	
	public static final String UNDO_KEY = "undo";
	public static final String REDO_KEY = "redo";
	
	private UndoManager undoManager = new UndoManager();
	private UndoAction undoAction;
	private RedoAction redoAction;

	/**
	 * Handler for compound edit
	 */
	private CompoundEdit compoundEdit;

	public static final KeyStroke UNDO_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.SHORTCUT_MASK);
	private static final KeyStroke REDO_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.SHORTCUT_MASK | Event.SHIFT_MASK);

	public UndoSupport(JTextComponent comp) {
		undoManager.setLimit(300);
		comp.getDocument().addUndoableEditListener(this);

		InputMap im = comp.getInputMap();
		im.put(UNDO_KEYSTROKE, UNDO_KEY);
		im.put(REDO_KEYSTROKE, REDO_KEY);

		undoAction = new UndoAction(this, UNDO_KEYSTROKE);
		redoAction = new RedoAction(this, REDO_KEYSTROKE);

		ActionMap am = comp.getActionMap();
		am.put(UNDO_KEY, undoAction);
		am.put(REDO_KEY, redoAction);

		updateActionStates();
	}

	public UndoAction getUndoAction() {
		return undoAction;
	}

	public RedoAction getRedoAction() {
		return redoAction;
	}
	
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		UndoableEdit ue = e.getEdit();
		
		// While a compound edit is open, edits bypass the manager, so canUndo and the action
		// states stay unchanged until endCompoundEdit adds the whole group.
		if(compoundEdit != null){ 
			compoundEdit.addEdit(ue);
		}
		else{
			undoManager.addEdit(ue);
		}
		
		updateActionStates();
	}

	@Override
	public void undo() {
		try {
			undoManager.undo();
		} catch (CannotUndoException ex) {
			ex.printStackTrace();
		}
		updateActionStates();
	}

	@Override
	public void redo() {
		try {
			undoManager.redo();
		} catch (CannotRedoException ex) {
			ex.printStackTrace();
		}
		updateActionStates();
	}
	
	private void updateActionStates() {
		undoAction.setEnabled(undoManager.canUndo());
		redoAction.setEnabled(undoManager.canRedo());
	}	
	
	public void reset(){
		undoManager.discardAllEdits();
		updateActionStates();
	}

	public void beginCompoundEdit(){
		compoundEdit = new CompoundEdit();
	}

	/**
	 * Sets last compound edit as:
	 *  1) recorded by undo manager
	 *  2) current edit that is next to be undone
	 */
	public void endCompoundEdit(){
		// Requires a prior beginCompoundEdit, since compoundEdit is null otherwise; end closes the
		// group before the manager records it as one step.
		compoundEdit.end();
		undoManager.addEdit(compoundEdit);
		
		// Clearing the field sends later edits straight to the manager again.
		compoundEdit = null;
	}

}
