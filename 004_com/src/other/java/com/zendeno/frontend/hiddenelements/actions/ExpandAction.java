/*
 * Expands each selected row of the hidden elements table, relying on SelectedRowsAction to collect
 * the selection first.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsTable;

import javax.swing.Action;
import javax.swing.Icon;

public class ExpandAction extends SelectedRowsAction {
    private static final Icon expandIcon = FrontendUi.loadImage("expand_16.png");

    public ExpandAction(HiddenElementsTable view) {
        super(view);
        putValue(Action.NAME, FrontendMessages.getMessage("expand.action"));
        putValue(Action.SMALL_ICON, expandIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("expand.nodes.description"));
    }

    @Override
    protected void applyToRow(Row row) {
        // The index is looked up when the row is applied, since expanding earlier rows shifts
        // later indices; true expands.
        getView().expandRow(getView().getRowIndex(row), true);
    }
}
