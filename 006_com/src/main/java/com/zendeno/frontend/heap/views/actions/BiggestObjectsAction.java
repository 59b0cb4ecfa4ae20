/*
 * Toolbar action for the view of objects with the largest retained size; it falls back to a notice
 * view when no snapshot is open.
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.Icon;

public class BiggestObjectsAction extends ViewModel
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_biggest_objects_16.png");
	
	public BiggestObjectsAction(ViewHost host)
	{
		super(host, "biggestObjects");
		this.putValue(NAME, "Biggest Objects");
		this.putValue(SHORT_DESCRIPTION, "Show the objects with the the biggest retained size in the current object.");
		this.putValue(SMALL_ICON, ICON);
	}
	
	@Override
	protected String getSizeMode()
	{
		// With no open snapshot the name is "biggestObjectsretainedSizeNotice"; otherwise it is
		// the base label "biggestObjects".
		return this.getView().getHeapWalker().isSnapshotOpen() ? super.getSizeMode() : this.getLabel() + "retainedSizeNotice";
	}
	
}
