/*
 * Popup menu for PhasesTable. It holds the at-least and at-most duration filter actions at normal
 * priority, then a separator, then a sort submenu for the table's model at bottom priority.
 */
package com.zendeno.frontend.phases;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.stacktrace.InitializedMenu;
import com.zendeno.frontend.stacktrace.SortMenu;

public class PhasesTotalsRow extends InitializedMenu {

    private final PhasesTable table;

    public PhasesTotalsRow(PhasesTable table) {
        this.table = table;
        initialize();
    }

    @Override
    protected void buildMenu(MenuBuilder b) {
        b.add(table.getLongerFilterAction(), MenuBuilder.PRIORITY_NORMAL);
        b.add(table.getShorterFilterAction(), MenuBuilder.PRIORITY_NORMAL);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        // The model comes from findInteractiveTable, which returns null until the table has
        // created its model.
        b.add(new SortMenu(table.findInteractiveTable()), MenuBuilder.PRIORITY_BOTTOM);
    }

}
