/*
 * Toolbar action that switches the host to the allocation call-tree view. It can carry an
 * allocation mode picked in a view-change dialog over to that view once the view is shown.
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.ViewChangeDialog;
import com.zendeno.frontend.heapwalker.allocations.AllocationViewMode;
import com.zendeno.frontend.selection.view.ViewHost;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AllocationsAction extends ViewModel
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_allocations_16.png");
	
	/**
	 * Allocation mode captured by prepare and used by the next actionPerformed; null means no mode
	 * change is pending.
	 */
	private AllocationViewMode pendingSet;
	
	public AllocationsAction(ViewHost host)
	{
		super(host, "allocations");
		putValue(NAME, "Allocations");
		putValue(SHORT_DESCRIPTION, "Show the call tree with annotated numbers of allocated objects in the current object set.");
		putValue(SMALL_ICON, ICON);
	}
	
	@Override
	public void prepare(ViewChangeDialog dialog)
	{
		super.prepare(dialog);
		this.pendingSet = dialog.getAllocationMode();
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// The view is shown first and only then gets the pending mode.
		super.actionPerformed(event);
		if (this.pendingSet != null)
		{
			this.getView().getAllocationsView().setSelectedMode(pendingSet);
			// Cleared so a later plain toolbar click does not apply the dialog's mode again.
			this.pendingSet = null;
		}
	}
	
	protected String getSizeMode()
	{
		// For an external snapshot the view name becomes the label plus a suffix, for example
		// "allocations" gives "allocationsexternalSnapshotNotice", so a notice view is shown
		// instead of the call tree.
		return ((FrontendFrame) this.getView().getHeapWalker().getSession()).getSessionControl().isExternalSnapshot() ? this.getLabel() + "externalSnapshotNotice" : super.getSizeMode();
	}
	
}
