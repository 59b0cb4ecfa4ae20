package com.zendeno.frontend.phases;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.stacktrace.InitializedMenu;
import com.zendeno.frontend.stacktrace.SortMenu;

/**
 * Popup menu for the phases table that offers the two duration filters followed by sorting.
 */
public class PhasesTotalsRow extends InitializedMenu {

    private final PhasesTable table;

    public PhasesTotalsRow(PhasesTable table) {
        this.table = table;
        initialize();
    }

    @Override
    protected void buildMenu(MenuBuilder b) {
        b.add(table.getLongerFilterAction(), MenuBuilder.DEFAULT_SECTION);
        b.add(table.getShorterFilterAction(), MenuBuilder.DEFAULT_SECTION);
        b.addSeparator(MenuBuilder.DEFAULT_SECTION);
        // The sort menu takes the model, which stays null until createModel has run.
        b.add(new SortMenu(table.findInteractiveTable()), MenuBuilder.LAST_SECTION);
    }

}
