/*
 * Extends the thread tree column menu for backtrace views, adding the owner's data source menu and
 * the header's toolbar actions after the inherited items.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.ui.display.tree.TreeViewPanel;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

public class BacktraceOptionsPanel extends ThreadTreeColumns {
	public BacktraceOptionsPanel(AbstractCallTreeView owner) {
		super(owner);
	}

	/**
	 * Narrows the superclass buildMenu result to AbstractCallTreeView; calling super explicitly
	 * keeps it apart from the buildMenu override below.
	 */
	protected AbstractCallTreeView checkInitialized() {
		return (AbstractCallTreeView) super.buildMenu();
	}

	@Override
	protected void populate(MenuBuilder menuBuilder) {
		super.populate(menuBuilder);
		menuBuilder.addItem(checkInitialized().getDataSource3().getDataSource3Menu(), MenuBuilder.PRIORITY_MEDIUM);
		checkInitialized().getTree().addToolbar(menuBuilder);
	}

	@Override
	protected TreeViewPanel buildMenu() {
		return checkInitialized();
	}
}
