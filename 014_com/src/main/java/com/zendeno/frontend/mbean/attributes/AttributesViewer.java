/*
 * Context menu for the attributes panel: it adds the panel's edit action to the base menus and
 * resolves both the table view and the table to that same panel.
 */
package com.zendeno.frontend.mbean.attributes;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.views.mbean.tabs.MBeanTabPanel;
import com.zendeno.frontend.views.mbean.tabs.MBeanTableView;
import com.zendeno.frontend.table.TableView;

public class AttributesViewer extends MBeanTabPanel
{
	public AttributesViewer(MBeanAttributesPanel panel) {
		super(panel);
	}

	protected MBeanAttributesPanel getPanel() {
		return (MBeanAttributesPanel) super.getTableView();
	}

	@Override
	protected void addMenus(ToolBarBuilder menu)
	{
		super.addMenus(menu);
		// getEditAction stays null until the panel's initExportButton has run.
		menu.addAction(getPanel().getEditAction(), ToolBarBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected MBeanTableView getTableView() {
		return getPanel();
	}

	@Override
	protected TableView getTable() {
		return getPanel();
	}
}
