/*
 * Builds the context menu for a ControlObjectsView. populate keeps the base entries, then adds the
 * view's chart panel and heap-walker action if they exist, then the action bar, then a closing
 * separator.
 */
package com.zendeno.frontend.controlobjects.ui;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.probes.views.base.charts.ChartPanel;
import com.zendeno.frontend.recordedobjects.actions.ShowInHeapWalkerAction;
import com.zendeno.frontend.table.ContextMenuBuilder;

public class ControlObjectsToolbar extends ContextMenuBuilder {

	private ControlObjectsView view;
	
	public ControlObjectsToolbar(ControlObjectsView view) {
		super(view);
		this.view = view;
		initialize();
	}

	@Override
	protected void populate(MenuBuilder menu) {
		super.populate(menu);
		
		ChartPanel chartPanel = view.getChartPanel();
		// The chart panel and heap-walker action exist only for some probes, so each is skipped
		// when null.
		if (chartPanel != null)
			menu.add(chartPanel.getComponent(), MenuBuilder.PRIORITY_NORMAL);
		
		ShowInHeapWalkerAction hw = view.getHeapWalkerPanel();
		if (hw != null)
			menu.add(hw, MenuBuilder.PRIORITY_NORMAL);
		
		menu.add(view.getActionBar(), MenuBuilder.PRIORITY_NORMAL);

		menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}
}
