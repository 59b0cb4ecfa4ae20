/*
 * Panel handler for the attributes view. It takes its table panel from the ValueView and adds that
 * view's telemetry action to the panel menu.
 */
package com.zendeno.frontend.mbean.attributes;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.mbean.view.MBeanViewPanel;

public class AttributesPanelHandler extends MBeanViewPanel {
	
	public AttributesPanelHandler(ValueView view) {
		super(view);
	}

	@Override
	protected ValueView getView() {
		return (ValueView) super.getView();
	}

	@Override
	protected void fillMenu(MenuBuilder menuBuilder) {
		super.fillMenu(menuBuilder);
		// This is the same action instance that the view also places in its context menu and
		// toolbar.
		menuBuilder.addAction(getView().isActionEnabled(), MenuBuilder.PRIORITY_LOW);
	}

	@Override
	protected BaseTablePanel getTablePanel() {
		return getView();
	}
}
