/*
 * Toolbar action that shows the classes of the current object set with their object counts. It
 * sets only its name, tooltip and icon and inherits the view choice from ViewModel, so the view it
 * shows is always named "classes".
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.Icon;

public class ClassesAction extends ViewModel
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_classes_16.png");
	
	public ClassesAction(ViewHost host)
	{
		super(host, "classes");
		this.putValue(NAME, "Classes");
		this.putValue(SHORT_DESCRIPTION, "Show all classes comprising the current object set with the number of allocated objects.");
		this.putValue(SMALL_ICON, ICON);
	}
	
}
