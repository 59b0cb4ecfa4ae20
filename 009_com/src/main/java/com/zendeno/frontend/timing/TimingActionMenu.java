/*
 * Builds the popup menu for a timing table panel: the inherited entries first, then the panel's
 * drill-down and detail actions, then a separator.
 */
package com.zendeno.frontend.timing;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.result.table.TablePopupMenu;

public class TimingActionMenu extends TablePopupMenu {
    private TimingTablePanel table;

    public TimingActionMenu(TimingTablePanel table) {
        this(table, true);
    }

    /**
     * Passing false skips build() so a subclass can finish its own setup first; table is assigned
     * before build because buildMenu reads it.
     */
    protected TimingActionMenu(TimingTablePanel table, boolean aBuild) {
        super(table);
        this.table = table;

        if (aBuild)
            build();
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder) {
        super.buildMenu(menuBuilder);

        menuBuilder.addAction(table.getDrillDownAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(table.getDetailAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
