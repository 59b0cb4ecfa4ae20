/*
 * Undo step for one move between heap walker screens that may also carry an object set change.
 * originalFilter is the set in effect when the edit was made and filter is the set after it; only
 * when they differ do undo and redo swap groups, object sets and the first selection step. For a
 * restored edit, filter stays null until HeapWalkerHistory.completePending calls setFilter and
 * setRedoFilter.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.views.heapwalker.panel.HeapWalkerView;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ScreenChangeEdit extends SnapshotUndoableAction
{
	private String screen;
	private HeapSelection selection;
	private HeapSelection savedSelection;
	private String targetScreen;
	private HeapDumpSetData originalFilter;
	private HeapDumpSetData filter;
	private SelectionStep overview;
	private HeapDumpSetCollection undoFilter;
	private HeapDumpSetCollection redoFilter;

	// ================================================================================================================
	// == creation / cleanup

	public ScreenChangeEdit(HeapWalkerHistory history, HeapWalkerView panel, String screen, HeapSelection selection, String targetScreen,
			HeapDumpSetData filter, HeapDumpSetCollection undoFilter, boolean restored)
	{
		super(history, panel);
		this.screen = screen;
		this.selection = selection;
		this.targetScreen = targetScreen;
		this.originalFilter = filter;
		this.undoFilter = undoFilter;

		// Without a restore, filter equals originalFilter, so isFilterChanged is false and undo
		// and redo only switch screens.
		if (!restored)
			this.filter = filter;
	}

	// ================================================================================================================
	// == public API

	@Override
	public HeapDumpSetData getCommand()
	{
		return originalFilter;
	}

	public boolean isFilterChanged()
	{
		// Compares references, not contents.
		return originalFilter != filter;
	}

	public void setRedoFilter(HeapDumpSetCollection redoFilter)
	{
		this.redoFilter = redoFilter;
	}

	public void setFilter(HeapDumpSetData filter)
	{
		this.filter = filter;

		// The selection state read here supplies the title and note for getActionName.
		overview = getInfoPanel().getHeapWalker().getSelectionState();
	}

	@Override
	public boolean addEdit(UndoableEdit edit)
	{
		// Absorbs an edit only when its class is exactly AbstractUndoableEdit, not a subclass;
		// every other edit stays separate in the history.
		return edit.getClass() == AbstractUndoableEdit.class;
	}

	public HeapSelection getSelection()
	{
		return selection;
	}

	/**
	 * Reverts the filter and screen of this edit. If the history is already undoing, the filter and screen are left unchanged.
	 */
	@Override
	public void undo()
	{
		HeapWalkerView panel = getInfoPanel();

		// Runs before super.undo because canRedo changes once the undo has been applied.
		saveSelection();

		// Read before super.undo; when the history is already applying edits, the first selection
		// step is still removed, but the filter, groups and screen are left alone.
		boolean isUndoTwice = getTreeView().isApplying();
		super.undo();

		HeapWalker panel2 = panel.getHeapWalker();
		if (originalFilter != filter)
		{
			if (filter != null)
			{
				SelectionStepsPanel steps = panel.getSelectionSteps();
				steps.removeFirstStep();
				if (!isUndoTwice)
				{
					// filter is replaced by the object set current at undo time, so a later redo
					// reselects that set.
					filter = panel2.getCurrentObjectSet();
					steps.layoutPanels();
				}
			}

			if (!isUndoTwice)
			{
				applyFilter(undoFilter);
				panel2.selectObjectSet(originalFilter);
			}
		}

		if (!isUndoTwice)
		{
			// The "home" screen is shown through the class list rather than through showScreen.
			if (screen.equals("home"))
				panel2.showClassList(selection);
			else
			{
				panel.showScreen(screen, true, false, selection);
				panel2.getAnalysisAction().setEnabled(true);
			}
		}
	}

	private void applyFilter(HeapDumpSetCollection filter)
	{
		getInfoPanel().getHeapWalker().setGroups(filter);
	}

	public void saveSelection()
	{
		if (!getTreeView().canRedo())
			savedSelection = getInfoPanel().getCurrentSelection();
	}

	@Override
	public void redo()
	{
		super.redo();

		HeapWalkerView panel = getInfoPanel();
		HeapWalker panel2 = panel.getHeapWalker();

		if (originalFilter != filter)
		{
			applyFilter(redoFilter);
			panel2.selectObjectSet(filter);

			if (filter != null)
			{
				SelectionStep step = panel2.getCurrentView().getCurrentStep();
				panel.getSelectionSteps().addStep(step);
			}
		}

		// The selection of the next edit to redo wins; the one saved during undo is used only when
		// that is null.
		HeapSelection savedSelection = getTreeView().getSelection();
		if (savedSelection == null)
			savedSelection = this.savedSelection;
		panel.showScreen(targetScreen, true, false, savedSelection);
		panel2.getAnalysisAction().setEnabled(true);
	}

	@Override
	public String getActionName()
	{
		if (isFilterChanged())
			return overview.getTitle() + " (" + overview.getNote() + ")";
		else
			return "Screen change to " + targetScreen;
	}
}
