/*
 * Toolbar action that shows the inspections view for the current object set. It adds only its
 * name, tooltip and icon, and the view it shows is always named "inspections".
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.Icon;

public class InspectionsAction extends ViewModel
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_inspections_16.png");
	
	public InspectionsAction(ViewHost host)
	{
		super(host, "inspections");
		this.putValue(NAME, "Inspections");
		this.putValue(SHORT_DESCRIPTION, "Apply inspections to the current object set");
		this.putValue(SMALL_ICON, ICON);
	}
	
}
