/*
 * Toolbar action that shows the table's selected value text in a details window, through the
 * message dialog of the table's session.
 */
package com.zendeno.frontend.d.b.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.export.DetailPanel;
import com.zendeno.frontend.history.table.TableMonitorPanel;

import java.awt.event.ActionEvent;

public class RowDetailsAction extends ToolbarAction {

    private TableMonitorPanel table;

    public RowDetailsAction(TableMonitorPanel table) {
        this.table = table;
        putValue(NAME, "Show Row Details");
        putValue(SMALL_ICON, DetailPanel.windowIcon);
        putValue(SHORT_DESCRIPTION, "Show row details in a separate window");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The text is read when the action fires, so it reflects whichever row is selected at that
        // moment.
        table.getSession().getMessageDialog().showDetails(table.getSelectedValueText());
    }
}
