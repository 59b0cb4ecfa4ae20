/*
 * Contract a call-tree view offers to its toolbar, context and settings actions, giving them the
 * shared action and button objects, the data source, and the tracking and removal state, and
 * letting them ask the view to refresh.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.ui.common.ViewData;
import com.zendeno.frontend.views.calltree.tracking.actions.ButtonFactory;
import com.zendeno.frontend.views.calltree.tracking.actions.ContextActions;
import com.zendeno.frontend.views.calltree.tracking.actions.SettingsAction;
import com.zendeno.frontend.views.calltree.tracking.actions.ToolbarActions;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.List;

public interface CallTreeContext
{
	ContextActions getContextActions();
	ToolbarActions getToolbarActions();
	SettingsAction getSettingsAction();
	void refresh();
	ButtonFactory getButtonFactory();
	boolean isTrackingEnabled();
	List<ObjectLocation> getPairs();
	ViewData<?> getDataSource();
	RemovalSelection getRemovalSelection();
}
