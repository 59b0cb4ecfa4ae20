package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.settings.PreferencesDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens the preferences dialog at the IDE integration page.
 */
public class IdeIntegrationsAction extends ToolbarAction
{
    private static final Icon smallIcon = CommonIcons.DEFAULT_ICON;

    private SessionFrame session;

    public IdeIntegrationsAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "IDE Integrations");
        putValue(SMALL_ICON, smallIcon);
        putValue(SHORT_DESCRIPTION, "Integrate ZendeNo with popular IDEs");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        PreferencesDialog preferencesDialog = PreferencesDialog.forWindow(session.getFrame());
        // The page is selected before the dialog is shown, so it opens on that page.
        preferencesDialog.selectPage("ide");
        preferencesDialog.setVisible(true);
    }
}
