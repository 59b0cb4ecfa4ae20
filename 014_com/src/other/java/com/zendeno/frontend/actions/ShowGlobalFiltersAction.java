/*
 * Opens the session settings on the filter definition page by reusing the settings action returned
 * by getDetachAction. It calls closePath with "filters" and showPage with "define", then performs
 * that action with the same event.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

public class ShowGlobalFiltersAction extends ToolbarAction
{
    private SessionFrame session;

    public ShowGlobalFiltersAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Show Global Filters for Method Call Recording");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        SessionSettingsAction settingsAction = session.getDetachAction();
        settingsAction.closePath("filters");
        // The path and page are set before actionPerformed, so the settings action already knows
        // its target page when it runs.
        settingsAction.showPage("define");
        settingsAction.actionPerformed(e);
    }
}
