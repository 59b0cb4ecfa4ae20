/*
 * Column menu for monitor history pages. It places the page's filter component and a separator,
 * both at PRIORITY_HIGH + 10, before the entries that the base ColumnMenu adds.
 */
package com.zendeno.frontend.monitorhistory;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.pages.columns.ColumnMenu;

public class MonitorHistoryMenu extends ColumnMenu {
    public MonitorHistoryMenu(MonitorPageBase page) {
        super(page);
        this.init();
    }

    @Override
    protected void populate(MenuBuilder builder) {
        builder.add(((MonitorPageBase) this.getPage()).getFilterComponent(), MenuBuilder.PRIORITY_HIGH + 10);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH + 10);
        super.populate(builder);
    }
}
