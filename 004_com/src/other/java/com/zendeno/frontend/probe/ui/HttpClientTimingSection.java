/*
 * Adds a timing mode row with a change link to a probe's settings panel and keeps that row in step
 * with the HTTP client probe configuration. add builds the components and stores them as client
 * properties on the panel, and refreshComponents finds them there again, so add must run on a
 * panel before refreshComponents. The change link opens a dialog. A changed mode is written to the
 * probe entry and the session control, settings are reloaded and synchronized, and the tracking
 * and profiling state are refreshed.
 */
package com.zendeno.frontend.probe.ui;

import com.welneria.framework.gui.PanelSection;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.PanelUtils;
import com.welneria.framework.gui.TimingLabel;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.apache5.http.HttpClientProbe;
import com.zendeno.agent.probe.apache5.http.TimingMode;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.ConfigSynchronizer;
import com.zendeno.frontend.probes.HttpClientProbePanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HttpClientTimingSection implements PanelSection {

    private static final String TIMING_LABEL_KEY = "timingLabel";
    private static final String CHANGE_LINK_KEY = "changeLink";

    private ProbeSessionView owner;
    private HttpTimingDialog dialog;

    public HttpClientTimingSection(ProbeSessionView owner) {
        this.owner = owner;
    }

    @Override
    public void add(JPanel panel) {
        TimingLabel timingLabel = new TimingLabel();
        // The components are kept on the panel rather than on the section, so the lookups in
        // refreshComponents work per panel.
        panel.putClientProperty(TIMING_LABEL_KEY, timingLabel.getComponent());
        HyperlinkButton changeLink = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), (e) -> openTimingDialog());
        panel.putClientProperty(CHANGE_LINK_KEY, changeLink);

        panel.add(new JLabel(FrontendMessages.getMessage("time.calculation.label")), "newline");
        PanelUtils.addRow(timingLabel, "growx, h " + UiConstants.comboBoxHeight, panel, HttpClientProbePanel.TIMING_OPTION);
        timingLabel.setLink(changeLink);
    }

    @Override
    public void refreshComponents(JPanel panel) {
        HttpClientProbe httpClientEntry = getProbeConfig();
        getTimingLabel(panel).setText(httpClientEntry.getTiming().toString());
        // The link is hidden while the session control reports the timing as locked.
        getChangeLink(panel).setVisible(!((MainWindow) owner.getOwner()).getSessionControl().isTimingLocked());
    }

    private HttpClientProbe getProbeConfig() {
        // Looks up the built-in HTTP client probe entry by its id.
        return (HttpClientProbe) ((MainWindow) owner.getOwner()).getSessionConf().findProbeEntry("builtin.HttpClientProbe").getProbe();
    }

    private JLabel getTimingLabel(JPanel panel) {
        // Throws when add was not called on this panel first.
        Object component = panel.getClientProperty(TIMING_LABEL_KEY);
        if (component instanceof JLabel) {
            return (JLabel) component;
        }
        throw new RuntimeException("No timing label found in " + panel);
    }

    private HyperlinkButton getChangeLink(JPanel panel) {
        Object component = panel.getClientProperty(CHANGE_LINK_KEY);
        if (component instanceof HyperlinkButton) {
            return (HyperlinkButton) component;
        }
        throw new RuntimeException("No change link found in " + panel);
    }

    private void openTimingDialog() {
        // The dialog is created once and reused, and its selection is reset to the current mode
        // each time it opens.
        if (dialog == null) {
            dialog = new HttpTimingDialog(owner);
        }

        final HttpClientProbe httpClientEntry = getProbeConfig();
        TimingMode timing = httpClientEntry.getTiming();
        dialog.setSelectedTiming(timing);

        dialog.setVisible2(true);
        // The selection is read only after setVisible2 returns and the dialog is no longer
        // showing. An unchanged mode leaves everything as it was.
        if (!dialog.isShowing()) {
            TimingMode newTiming = dialog.getSelectedTiming();
            if (newTiming != timing) {
                httpClientEntry.setTiming(newTiming);
                ((MainWindow) owner.getOwner()).getSessionControl().setTimingMode(newTiming);
                ConfigManager.getInstance().reloadSettings();
                
                ConfigSynchronizer.synchronize(((MainWindow) owner.getOwner()).getSessionConf());
                // Tracking is switched back on across the tabs only when a tracking mode is
                // currently set.
                if (owner.getView().hasTrackingMode()) {
                    owner.getView().setTrackingActive(true);
                }
                owner.getProfilingState().refresh();
            }
        }
    }
}
