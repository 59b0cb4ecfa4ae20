/*
 * A toolbar that adds the owner's graph-type menu and a separator at priority NORMAL + 20, with
 * its own ButtonGroup.
 */
package com.zendeno.frontend.graph;


import com.welneria.framework.gui.toolbar.MenuBuilder;
import javax.swing.ButtonGroup;

public class GraphTypeToolbar extends ToolbarBase
{
	private GraphTypeTelemetryView<?,?> owner;
	private ButtonGroup buttonGroup;

	public GraphTypeToolbar(GraphTypeTelemetryView<?,?> owner)
	{
		super(owner, false);
		this.owner = owner;
		// This is called only after owner is stored, because addMenuGroup reads owner.
		initToolbar();
	}

	@Override
	protected void addMenuGroup(MenuBuilder menuBuilder)
	{
		super.addMenuGroup(menuBuilder);
		buttonGroup = new ButtonGroup();
		menuBuilder.addMenu(owner.createGraphTypeMenu(buttonGroup), MenuBuilder.PRIORITY_NORMAL + 20);
		menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 20);
	}
}
