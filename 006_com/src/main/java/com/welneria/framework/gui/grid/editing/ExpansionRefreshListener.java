/*
 * ConfigurableTreeTable's constructor registers this listener on the table. Both callbacks route
 * to the panel's cancelEditing. The stored table reference is not read here.
 */
package com.welneria.framework.gui.grid.editing;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/**
 * Cancels editing whenever a node is expanded or collapsed.
 */
class ExpansionRefreshListener implements TreeExpansionListener {
	final ExpandableTablePanel config;
	final ConfigurableTreeTable table;

	ExpansionRefreshListener(ConfigurableTreeTable t, ExpandableTablePanel cfg) {
		this.table = t;
		this.config = cfg;
	}

	public void treeExpanded(TreeExpansionEvent event) {
		this.config.cancelEditing();
	}

	public void treeCollapsed(TreeExpansionEvent event) {
		this.config.cancelEditing();
	}
}
