/*
 * Toolbar action, disabled when created, that opens the global filter panel through the context's
 * filter navigator.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.filters.GlobalFilterPanel;

import java.awt.event.ActionEvent;

public class GlobalFiltersAction extends ToolbarAction {

    private FrontendContext frame;

    public GlobalFiltersAction(FrontendContext frame) {
        this.frame = frame;

        setName4(FrontendMessages.getMessage("global.filters.action"));
        putValue(SMALL_ICON, Dialogs.placeholderIcon);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FilterNavigator filterNavigator = frame.getFilterNavigator();
        // The panel class is selected first, then the same event is forwarded, so the navigator
        // acts on that selection.
        filterNavigator.show(GlobalFilterPanel.class);
        filterNavigator.actionPerformed(e);
    }
}
