/*
 * Records the heap walker state just before it returns to the overview class list. Undo reselects
 * the stored object set, shows the stored screen and selection, and restores the selection steps
 * snapshot. Redo selects the whole snapshot object set, resets the steps and shows the class list
 * with the selection saved during undo.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.views.heapwalker.panel.HeapWalkerView;

public class OverviewEdit extends SnapshotUndoableAction
{
	private String screen;
	private HeapSelection selection;
	private HeapSelection savedSelection;
	private HeapDumpSetData filter;
	private SelectionSnapshot state;

	// ================================================================================================================
	// == creation / cleanup

	public OverviewEdit(HeapWalkerHistory history, HeapWalkerView panel, String screen, HeapSelection selection, HeapDumpSetData filter,
			SelectionSnapshot state)
	{
		super(history, panel);
		this.screen = screen;
		this.selection = selection;
		this.filter = filter;
		this.state = state;
	}

	// ================================================================================================================
	// == public API

	@Override
	public void undo()
	{
		super.undo();

		HeapWalkerView panel = getInfoPanel();
		// Captured on the first undo, and again whenever the tree view has nothing to redo, so
		// redo returns to the selection that was current on the overview.
		if (savedSelection == null || !getTreeView().canRedo())
			savedSelection = panel.getCurrentSelection();

		HeapWalker panel2 = panel.getHeapWalker();
		panel2.selectObjectSet(filter);
		panel.showScreen(screen, true, false, selection);

		panel2.getAnalysisAction().setEnabled(true);
		panel.getSelectionSteps().restoreSnapshot(state);
	}

	@Override
	public void redo()
	{
		super.redo();

		HeapWalkerView panel = getInfoPanel();
		HeapWalker panel2 = panel.getHeapWalker();
		panel2.selectObjectSet(panel2.getSnapshotObjectSet());
		panel.getSelectionSteps().resetToFirstStep();
		panel2.showClassList(savedSelection);
	}

	@Override
	public String getActionName()
	{
		return "Heap Walker Overview";
	}

	@Override
	public HeapDumpSetData getCommand()
	{
		// A null command means SelectionStep.rewindToStep never matches this edit against a step's
		// non-null filter.
		return null;
	}
}
