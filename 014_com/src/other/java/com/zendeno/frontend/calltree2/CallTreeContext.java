/*
 * Gives access to a call tree view's toolbar, button and action factories, action panel, filter
 * panel and filter items, and current removed-node model, along with a loaded flag and a refresh
 * call. CallTreeState checks for this type before clearing removed-node data.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.FilterItem;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.views.trees.calltree2.actions.ActionFactory;
import com.zendeno.frontend.views.trees.calltree2.actions.ActionPanel;
import com.zendeno.frontend.views.trees.calltree2.actions.RootButtonFactory;
import com.zendeno.frontend.views.trees.calltree2.actions.Toolbar;
import com.zendeno.frontend.views.trees.calltree2.removed.TreeNodeModel;

import java.util.List;

public interface CallTreeContext {
	Toolbar getToolbar();
	RootButtonFactory getRootButtonFactory();

	ActionFactory getActionFactory();
	ActionPanel getPanel();
	
	boolean isLoaded();
	List<FilterItem> getNodes();
	ViewFilterPanel<?> getFilterPanel();
	void refresh();

	TreeNodeModel getSelection();
}
