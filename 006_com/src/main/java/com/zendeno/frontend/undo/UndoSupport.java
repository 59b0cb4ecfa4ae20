/*
 * Abstract base that owns a TypedUndoManager and a backward and forward action, and keeps the
 * actions in step with the edit history. addEdit, undo, redo, clear and discardRedo each change
 * the history and then schedule an UndoButtonUpdater through FrontendUtil.invokeSafely. Subclasses
 * give a name and the edit class that filters getUndoEdits, getRedoEdits and peekUndo. The
 * inUndoRedo flag is true only while TypedUndoManager.undoToEdit is running.
 */
package com.zendeno.frontend.undo;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.history.actions.BackwardAction;
import com.zendeno.frontend.history.actions.ForwardAction;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public abstract class UndoSupport {

    TypedUndoManager manager;
    BackwardAction undoAction;
    ForwardAction redoAction;
    /**
     * Undo and redo never set this flag; only undoToEdit does.
     */
    boolean inUndoRedo = false;
    
    protected UndoSupport() {
        manager=new TypedUndoManager(this);
        undoAction=new BackwardAction(this);
        redoAction=new ForwardAction(this);
    }

    public abstract String getName();
    protected abstract Class getEditClass();
    
    public BackwardAction getUndoAction() {
        return undoAction;
    }
    
    public ForwardAction getRedoAction() {
        return redoAction;
    }
    
    public boolean isInUndoRedo() {
        return inUndoRedo;
    }

    public List getUndoEdits() {
        return manager.collectUndoEdits();
    }

    public List getRedoEdits() {
        return manager.collectRedoEdits();
    }

    public void clear() {
        manager.discardAllEdits();
        updateActions();
    }

    /**
     * Unlike undo and redo, this does not call updateActions.
     */
    public void undoTo(UndoEdit edit) {
        manager.undoToEdit(edit);
    }

    public void undo() {
        // With nothing to undo, UndoManager throws CannotUndoException, which is dropped here, so
        // the call only refreshes the actions.
        try {
            manager.undo();
        } catch (CannotUndoException ex) {
        }
        updateActions();
    }

    public void redo() {
        // A CannotRedoException is dropped the same way, leaving the history unchanged.
        try {
            manager.redo();
        } catch (CannotRedoException ex) {
        }
        updateActions();
    }

    public void addEdit(UndoEdit edit) {
        manager.addEdit(edit);
        updateActions();
    }

    public boolean canUndo() {
    	return manager.canUndo();
    }

    public boolean canRedo() {
    	return manager.canRedo();
    }
    
    public void discardRedo() {
        if (manager.canRedo()) {
            // UndoManager drops every edit after the current position before it adds one, so all
            // redoable edits go and canRedo turns false. The filler is itself a significant edit,
            // so the next undo only consumes it and does nothing else.
            manager.addEdit(new AbstractUndoableEdit());
            updateActions();
        }
    }

    public void updateActions() {
        FrontendUtil.invokeSafely(new UndoButtonUpdater(this));
    }
    
    public void disableActions() {
    	FrontendUtil.invokeSafely(new UndoButtonsDisabler(this));
    }

    public UndoEdit peekUndo() {
    	// Returns null when nothing can be undone, or when the next edit is not of the edit class,
    	// such as the discardRedo filler.
    	UndoEdit edit=null;
    	if (canUndo()) {
    	    UndoableEdit e=getEditToBeUndone();
    	    if (getEditClass().isAssignableFrom(e.getClass())) {
    	        edit=(UndoEdit) getEditClass().cast(e);
    	    }
    	}
    	return edit;
    }
    
    protected UndoableEdit getEditToBeUndone() {
        return manager.editToBeUndone();
    }
    
    protected UndoableEdit getEditToBeRedone() {
        return manager.editToBeRedone();
    }

}
