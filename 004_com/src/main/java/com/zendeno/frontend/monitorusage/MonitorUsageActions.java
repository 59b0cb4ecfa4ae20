/*
 * Puts the view's own toolbar action at normal priority, then a separator, ahead of the inherited
 * toolbar actions; the cast assumes the owning view is a MonitorUsageView.
 */
package com.zendeno.frontend.monitorusage;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.views.toolbar.panels.ToolbarActions;
import com.zendeno.frontend.views.toolbar.panels.ToolbarView;

public class MonitorUsageActions extends ToolbarActions {

	public MonitorUsageActions(ToolbarView view) {
		super(view);
	}

	protected void addActions(ToolBarBuilder toolbarBuilder) {
		toolbarBuilder.addAction(((MonitorUsageView)getToolbarView()).getToolbarAction(), ToolBarBuilder.PRIORITY_NORMAL);
		toolbarBuilder.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
		super.addActions(toolbarBuilder);
	}
}
