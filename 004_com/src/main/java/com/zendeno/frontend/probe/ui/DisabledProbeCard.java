/*
 * Card shown when the probe is disabled: hint text surrounds a button that turns the probe on.
 * After a yes/no confirmation, the button's action marks the probe enabled in the session
 * configuration and applies the changed session. The button starts disabled. ProbeSessionView
 * enables it in onActivate for sessions that are not offline and disables it again in
 * setDefaultCursor.
 */
package com.zendeno.frontend.probe.ui;

import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.display.base.cards.ActionHintCard;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class DisabledProbeCard extends ActionHintCard<MainWindow> {

    /**
     * Holds the session view so the action can reach the main window and the descriptor of the
     * probe to enable.
     */
    private static class EnableProbeAction extends ToolbarAction {

        private ProbeSessionView panel;

        public EnableProbeAction(ProbeSessionView panel) {
            this.panel = panel;
            putValue(SMALL_ICON, SessionSettingsAction.smallIcon);
            putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("enable.probe.for.session.description"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MainWindow tool = panel.getOwner();
            // Does nothing unless the profiling session is attached, so the configuration is only
            // changed while a session is connected.
            if (!tool.getProfilingSession().isAttached())
                return;

            ProbeDescriptor probe = panel.getProbe();
            if (DialogUtil.showOptionDialog(panel, FrontendMessages.getMessage("confirm.configuration.change.alert"),
                                          FrontendMessages.getMessage("enable.probe.0.message", new Object[]{probe.getDisplayName()}),
                                          DialogButtons.YES, DialogButtons.NO, JOptionPane.QUESTION_MESSAGE).isConfirmed()) {
                SessionConfig settings = tool.getSessionConf();
                // The probe is addressed in the settings by the index stored in its descriptor,
                // and the current session is then re-applied so the new setting takes effect.
                settings.setProbeEnabled(probe.getIndex(), true);
                tool.applySessionChanges(tool.getCurrentSession(), true);
            }
        }
    }

    public DisabledProbeCard(ProbeSessionView panel) {
        super(panel, new EnableProbeAction(panel), FrontendMessages.getMessage("press.probe.disabled.prefix"),
                FrontendMessages.getMessage("press.probe.disabled.suffix"), ActionHintCard.Alignment.CENTER);
        // Starts disabled whatever the session state; only the owning view turns it on.
        getButton().setEnabled(false);
    }

}
