/*
 * Keeps a linear history of edits in a Swing UndoManager and drives the undo and redo actions it
 * creates for itself. Each change to the history is followed by updateButtons, which enables the
 * actions according to canUndo and canRedo through IconLoader.invokeInEventThread. The edit lists
 * and getUndoEdit return only edits of the subclass's edit class, so plain edits added by
 * addNoOpEdit stay hidden.
 */
package com.zendeno.frontend.undo;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.view.common.undo.action.RedoAction;
import com.zendeno.frontend.view.common.undo.action.UndoAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public abstract class UndoHistory<I extends UndoEdit>
{
	private HistoryManager history;
	private UndoAction undoAction;
	private RedoAction redoAction;
	private boolean undoing = false;

	/**
	 * Both actions are built here and read getHistoryName and isUndoMode, so those subclass
	 * overrides run before the subclass's fields are set.
	 */
	protected UndoHistory()
	{
		history = new HistoryManager();
		undoAction = new UndoAction(this);
		redoAction = new RedoAction(this);
	}

	public abstract String getHistoryName();
	
	protected abstract Class<I> getEditClass();

	public UndoAction getUndoAction()
	{
		return undoAction;
	}

	public RedoAction getRedoAction()
	{
		return redoAction;
	}

	public boolean isUndoing()
	{
		return undoing;
	}

	public List<I> getEditsToUndo()
	{
		return history.undoList();
	}

	public List<I> getEditsToRedo()
	{
		return history.redoList();
	}

	public boolean isUndoMode()
	{
		return false;
	}

	public void clear()
	{
		history.discardAllEdits();
		updateButtons();
	}
	
	public void undoTo(I edit)
	{
		history.undoToEdit(edit);
	}

	/**
	 * Undoing with nothing to undo is ignored rather than reported; the buttons are refreshed
	 * either way.
	 */
	public void undo()
	{
		try
		{
			history.undo();
		}
		catch (CannotUndoException ex)
		{
		}
		updateButtons();
	}

	public void redo()
	{
		try
		{
			history.redo();
		}
		catch (CannotRedoException ex)
		{
		}
		updateButtons();
	}

	public void addEdit(I edit)
	{
		history.addEdit(edit);
		updateButtons();
	}

	public boolean canUndo()
	{
		return history.canUndo();
	}

	public boolean canRedo()
	{
		return history.canRedo();
	}

	/**
	 * Acts only while redo is possible: adding any edit makes the UndoManager drop the redoable
	 * edits, so this cuts off the forward history without adding a visible entry.
	 */
	public void addNoOpEdit()
	{
		if (history.canRedo())
		{
			history.addEdit(new AbstractUndoableEdit());
			updateButtons();
		}
	}

	public void updateButtons()
	{
		IconLoader.invokeInEventThread(() ->
		{
			undoAction.setEnabled(history.canUndo());
			redoAction.setEnabled(history.canRedo());
		});
	}

	public void disableButtons()
	{
		IconLoader.invokeInEventThread(() ->
		{
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
		});
	}

	public I getUndoEdit()
	{
		if (canUndo())
		{
			UndoableEdit edit = getEditToUndo();
			// Returns null when nothing can be undone or when the next edit is not of the edit
			// class, such as a no-op edit.
			if (getEditClass().isAssignableFrom(edit.getClass()))
			{
				return getEditClass().cast(edit);
			}
		}
		return null;
	}

	protected UndoableEdit getEditToUndo()
	{
		return history.editToBeUndone();
	}

	protected UndoableEdit getEditToRedo()
	{
		return history.editToBeRedone();
	}

	private class HistoryManager extends UndoManager
	{
		protected UndoableEdit editToBeUndone()
		{
			return super.editToBeUndone();
		}

		protected UndoableEdit editToBeRedone()
		{
			return super.editToBeRedone();
		}

		/**
		 * Covers index 0 through the next edit to undo, inclusive. For edits [a, b, c] with c
		 * next, it yields a, b, c; when nothing is undoable, indexOf gives -1 and the list is
		 * empty.
		 */
		private List<I> undoList()
		{
			return collectEdits(0, edits.indexOf(editToBeUndone()));
		}

		/**
		 * Runs from the next edit to redo through the last edit; with nothing to redo, the start
		 * is -1 and the list is empty.
		 */
		private List<I> redoList()
		{
			return collectEdits(edits.indexOf(editToBeRedone()), edits.size() - 1);
		}

		private List<I> collectEdits(int startIndex, int endIndex)
		{
			List list = new ArrayList();
			if (startIndex >= 0 && endIndex >= 0)
			{
				for (int index = startIndex; index <= endIndex; index++)
				{
					UndoableEdit edit = edits.get(index);
					if (getEditClass().isAssignableFrom(edit.getClass()))
					{
						list.add(getEditClass().cast(edit));
					}
				}
			}
			return list;
		}
		
		private void undoToEdit(I edit)
		{
			// The flag is cleared in finally, so isUndoing is false again even when undoTo throws.
			undoing  = true;
			try
			{
				super.undoTo(edit);
			}
			finally
			{
				undoing = false;
			}
		}
	}
}
