/*
 * Tells the user that the probe is disabled in the session settings and offers an action to enable
 * it for the current session. The panel is a RecordButton built with EnableProbeAction, and its
 * button is disabled right after construction.
 */
package com.zendeno.frontend.j.icons;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.ui.widgets.panels.RecordButton;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class ProbeDisabledPanel extends RecordButton<SessionFrame>
{
    public ProbeDisabledPanel(ProbePanel host)
    {
        super(host, new EnableProbeAction(host), "This probe has been disabled in the", "session settings.",
              Alignment.CENTER);
        getButton().setEnabled(false);
    }

    private static class EnableProbeAction extends ToolbarAction
    {
        private ProbePanel panel;

        public EnableProbeAction(ProbePanel panel)
        {
            this.panel = panel;
            putValue(Action.SMALL_ICON, SessionSettingsAction.settingsSmallIcon);
            putValue(Action.SHORT_DESCRIPTION, "Enable this probe for this session");
        }

        /**
         * Does nothing when the session controller is not editable. After a yes answer, the
         * probe's kind is enabled in the session configuration and the session settings are
         * reapplied through applySettings with true; any other answer leaves the configuration
         * unchanged.
         */
        @Override
        public void actionPerformed(ActionEvent evt)
        {
            SessionFrame frame = panel.getSessionFrame();
            if (!frame.getController().isEditable())
            {
                return;
            }

            Probe ctx = panel.getProbe();

            YesNo ynt = IconLoader.showYesNoDialog(panel, "Confirm configuration change", "Would you like to enable " +
                    "the " + ctx.getDisplayName() + " probe for this session?", YesNo.YES, YesNo.NO,
                                                   JOptionPane.QUESTION_MESSAGE);

            if (ynt.isYes())
            {
                frame.getSessionConf().setProbeEnabled(ctx.getKind(), true);
                frame.applySettings(frame.getSessionSettings(), true);
            }

        }
    }


}
