/*
 * Base for actions whose view turns into a notice while the heap walker is showing a snapshot. The
 * notice is named by the label plus "selectionNotice", for example "referencesselectionNotice".
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.selection.view.ViewHost;

public abstract class SelectionAction extends ViewModel
{
	protected SelectionAction(ViewHost host, String label)
	{
		super(host, label);
	}
	
	@Override
	protected String getSizeMode()
	{
		return this.getView().getHeapWalker().isShowingSnapshot() ? this.getLabel() + "selectionNotice" : super.getSizeMode();
	}
	
}
