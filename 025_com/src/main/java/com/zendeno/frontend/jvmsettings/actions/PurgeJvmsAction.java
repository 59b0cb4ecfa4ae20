/*
 * Menu action that runs purgeMissingJvms on its target JvmListPanel, dropping rows whose paths no
 * longer exist. Its name and tooltip come from FrontendMessages, and its icon is loaded once per
 * class and shared by all instances.
 */
package com.zendeno.frontend.jvmsettings.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmsettings.JvmListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class PurgeJvmsAction extends TargetAction<JvmListPanel>
{
    private static final Icon icon = DialogUtil.loadIcon("cleanup_16.png");

    public PurgeJvmsAction(JvmListPanel jvmListPanel)
    {
        super(jvmListPanel);
        putValue(NAME, FrontendMessages.getMessage("purge.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("purge.description"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getTarget().purgeMissingJvms();
    }
}
