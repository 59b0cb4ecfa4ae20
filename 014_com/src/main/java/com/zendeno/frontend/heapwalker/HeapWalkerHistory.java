/*
 * Keeps an undo/redo history of heap walker navigation whose edits are SnapshotUndoableAction
 * instances. showOverview and changeScreen each record the current screen, selection and object
 * set as a new edit before the view moves on. When the session reports a restored object set,
 * changeScreen keeps its edit as pending until completePending supplies the new filter and redo
 * groups. clear, performUndo and performRedo drop any pending edit before delegating.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.welneria.framework.gui.undo.UndoHistory;
import com.zendeno.frontend.views.heapwalker.panel.HeapWalkerView;

import javax.swing.undo.UndoableEdit;

public class HeapWalkerHistory extends UndoHistory<SnapshotUndoableAction>
{
	private HeapWalker session;
	/**
	 * Set only by changeScreen in the restored case; completePending fills it once and then resets
	 * it to null.
	 */
	private ScreenChangeEdit pendingChange;

	// ================================================================================================================
	// == creation / cleanup

	public HeapWalkerHistory(HeapWalker session)
	{
		this.session = session;
	}

	// ================================================================================================================
	// == UndoHistory overrides

	@Override
	protected Class<SnapshotUndoableAction> editClass()
	{
		return SnapshotUndoableAction.class;
	}

	@Override
	public String undoDescription()
	{
		return "Go one step backward in the heap walker browsing history";
	}

	@Override
	public String redoDescription()
	{
		return "Go one step forward in the heap walker browsing history";
	}

	public HeapWalker getSession()
	{
		return session;
	}

	public boolean isAtOverview()
	{
		// At the overview when nothing can be undone or the next edit to undo is an OverviewEdit.
		return !canUndo() || editToBeUndone2() instanceof OverviewEdit;
	}

	public HeapSelection getSelection()
	{
		// The selection comes from the next edit to redo; null when there is none or it is not a
		// ScreenChangeEdit.
		UndoableEdit edit = editToBeRedone2();
		if (edit != null && edit instanceof ScreenChangeEdit)
			return ((ScreenChangeEdit) edit).getSelection();
		return null;
	}

	@Override
	public void clear()
	{
		pendingChange = null;
		super.clear();
	}

	@Override
	public void performUndo()
	{
		pendingChange = null;
		super.performUndo();
	}

	@Override
	public void performRedo()
	{
		pendingChange = null;
		super.performRedo();
	}

	// ================================================================================================================
	// == public API

	public void showOverview()
	{
		HeapWalkerView panel = session.getViewCard();
		SelectionStepsPanel steps = session.getViewCard().getSelectionSteps();
		// The edit captures the view, selection, object set and steps snapshot before
		// resetToFirstStep runs, so undoing it can restore that earlier state.
		addEdit(new OverviewEdit(this, panel, panel.getCurrentViewName(), panel.getCurrentSelection(), session.getCurrentObjectSet(),
				steps.getSnapshot()));
		steps.resetToFirstStep();
		session.showClassList((HeapSelection) null);
	}

	public void changeScreen(String screen, HeapSelection selection, String targetScreen)
	{
		// When restored, the edit takes the previous object set and groups instead of the current
		// ones and leaves its own filter unset.
		boolean restored = session.isRestored();
		ScreenChangeEdit edit = new ScreenChangeEdit(this, session.getViewCard(), screen, selection, targetScreen, restored ? session
				.getPreviousObjectSet() : session.getCurrentObjectSet(), restored ? session.getPreviousGroups() : session.getCurrentGroups(),
				restored);
		// if a previous object set was restored, the new filter is supplied later by completePending
		if (restored)
			pendingChange = edit;

		addEdit(edit);
	}

	/**
	 * Does nothing when no change is pending, so a repeated call after completion has no effect.
	 */
	public void completePending(HeapDumpSetData filter, HeapDumpSetCollection redoFilter)
	{
		if (pendingChange != null)
		{
			pendingChange.setFilter(filter);
			pendingChange.setRedoFilter(redoFilter);
			pendingChange = null;
		}
	}
}
