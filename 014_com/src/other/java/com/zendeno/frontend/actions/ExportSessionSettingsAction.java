/*
 * Shows the session settings export dialog, parented to the session's frame. The dialog is created
 * on the first invocation and the same instance is shown on every later one. It extends
 * AbstractAction rather than ToolbarAction and starts enabled.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.config.importexport.ExportDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSessionSettingsAction extends AbstractAction
{
    private SessionFrame session;

    private ExportDialog exportDialog;

    public ExportSessionSettingsAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Export Session Settings");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
        putValue(SHORT_DESCRIPTION, "Export session settings to a file");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (exportDialog == null) exportDialog = new ExportDialog(session.getFrame());

        exportDialog.setVisible(true);
    }
}
