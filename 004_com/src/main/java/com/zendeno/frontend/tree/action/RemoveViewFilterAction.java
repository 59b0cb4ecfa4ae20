/*
 * Toolbar action that clears the call-tree view's text filter by setting it to an empty string,
 * then refreshes the view so the unfiltered tree is shown.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.awt.event.ActionEvent;

public class RemoveViewFilterAction extends ToolbarAction
{
    private CallTreeContext view;

    public RemoveViewFilterAction(CallTreeContext view)
    {
        this.view = view;
        putValue(NAME, FrontendMessages.getMessage("remove.view.filter.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.view.filter.description"));
        putValue(SMALL_ICON, Icons.removeIconSmall);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The filter is cleared before refresh so that the refresh already sees no filter.
        view.getCalculationParameter().setFilter("");
        view.refresh();
    }
}
