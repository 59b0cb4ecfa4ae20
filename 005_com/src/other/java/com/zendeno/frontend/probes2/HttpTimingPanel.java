/*
 * Contributes a timing field with a change link to a probe settings panel, and applies a newly
 * chosen HTTP client timing to the session. add builds the widgets and stores them as panel client
 * properties. refreshComponents later finds them there to show the configured timing. Clicking the
 * link opens HttpTimingDialog; if the timing changed, the new value goes to the probe config, the
 * agent connection, the saved configuration, the panels and the view.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LayoutHelper;
import com.welneria.framework.gui.PanelComponentProvider;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.TimingLabelHolder;
import com.zendeno.agent.probe.builtin.http.HttpClientProbe;
import com.zendeno.agent.probe.builtin.http.HttpTimingPhase;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.RequestBodyProbe;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.PanelSettingsUpdater;
import com.zendeno.frontend.probes.HttpClientProbePanel;
import com.zendeno.config.ConfigManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HttpTimingPanel implements PanelComponentProvider {
    private static final String TIMING_LABEL_KEY = "timingLabel";
    private static final String CHANGE_LINK_KEY = "changeLink";
    /**
     * Supplies the frontend context, recording action and view that the change handler works on.
     */
    private ProbeView session;
    /**
     * Created on the first click and reused on every later one.
     */
    private HttpTimingDialog timingDialog;

    public HttpTimingPanel(ProbeView session) {
        this.session = session;
    }

    @Override
    public void add(JPanel panel) {
        TimingLabelHolder labelHolder = new TimingLabelHolder();
        // The label and link are kept on the panel itself because refreshComponents receives only
        // the panel. refreshComponents therefore requires that add has run on the same panel.
        panel.putClientProperty("timingLabel", labelHolder.getLabel());
        HyperlinkButton changeLink = new HyperlinkButton(FrontendMessages.getString("change.link.label"), (event) -> {
            this.onChangeClicked();
        });
        panel.putClientProperty("changeLink", changeLink);
        panel.add(new JLabel(FrontendMessages.getString("time.calculation.label")), "newline");
        LayoutHelper.addWithHelp(labelHolder, "growx, h " + ThemeColors.FIELD_HEIGHT, panel, HttpClientProbePanel.timingHelpText);
        labelHolder.addLink(changeLink);
    }

    @Override
    public void refreshComponents(JPanel panel) {
        HttpClientProbe probe = this.getHttpProbe();
        this.getTimingLabel(panel).setText(probe.getTiming().toString());
        // The change link is hidden whenever the session info reports read-only, so no timing
        // change can be started there.
        this.getChangeLink(panel).setVisible(!((FrontendContext)this.session.getContext()).getSessionInfo().isReadOnly());
    }

    private HttpClientProbe getHttpProbe() {
        // Looks the HTTP client probe up by its fixed id in the session configuration and casts
        // its config. Any other config type stored there throws ClassCastException.
        return (HttpClientProbe)((FrontendContext)this.session.getContext()).getSessionConf().getProbe("builtin.HttpClientProbe").getConfig();
    }

    private JLabel getTimingLabel(JPanel panel) {
        Object property = panel.getClientProperty("timingLabel");
        // Throws rather than returning null when add was never called on this panel.
        if (property instanceof JLabel) {
            return (JLabel)property;
        } else {
            throw new RuntimeException("No timing label found in " + panel);
        }
    }

    private HyperlinkButton getChangeLink(JPanel panel) {
        Object property = panel.getClientProperty("changeLink");
        if (property instanceof HyperlinkButton) {
            return (HyperlinkButton)property;
        } else {
            throw new RuntimeException("No change link found in " + panel);
        }
    }

    private void onChangeClicked() {
        if (this.timingDialog == null) {
            this.timingDialog = new HttpTimingDialog(this.session);
        }

        HttpClientProbe probe = this.getHttpProbe();
        HttpTimingPhase oldTiming = probe.getTiming();
        // Preselects the current timing, so closing without a change leaves newTiming equal to
        // oldTiming and nothing is applied.
        this.timingDialog.setSelectedTiming(oldTiming);
        this.timingDialog.setDialogVisible(true);
        // The change is handled only after setDialogVisible has returned and the dialog no longer
        // reports itself as displayed.
        if (!this.timingDialog.isDisplayed()) {
            HttpTimingPhase newTiming = this.timingDialog.getSelectedTiming();
            if (newTiming != oldTiming) {
                // Updating the config first means the save and the settings update below already
                // see the new timing.
                probe.setTiming(newTiming);
                AgentConnection connection = ((FrontendContext)this.session.getContext()).getConnection();
                // With no connection, only the stored configuration changes and the agent is not
                // told.
                if (connection != null) {
                    connection.execute(CommandType.CHANGE_HTTP_CLIENT_TIMING, new RequestBodyProbe(newTiming));
                }

                ConfigManager.getInstance().saveAsync();
                PanelSettingsUpdater.update(((FrontendContext)this.session.getContext()).getSessionConf());
                // An active recording is reset after the change; an inactive recording is left
                // alone.
                if (this.session.getRecordingAction().isActive()) {
                    this.session.getRecordingAction().reset(true);
                }

                this.session.getView().update();
            }
        }

    }
}
