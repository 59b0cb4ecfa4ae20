/*
 * Page that shows a RecordingThresholdPanel inside a titled border and ties it to the session's
 * MonitorView. onReset copies the stored blocking and waiting thresholds into the spinners, and
 * isComplete copies the spinner values back and reports the page complete.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.view.MonitorView;
import com.zendeno.frontend.FrontendFrame;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdsSettings extends PagePanel {

    private RecordingThresholdPanel thresholdPanel;
    private FrontendFrame owner;

    public RecordingThresholdsSettings(ViewSettingsDialogBase parent) {
        super(parent);
        // The parent's host is cast here, so building this page under a host that isn't a
        // FrontendFrame throws ClassCastException.
        owner = (FrontendFrame) parent.getSettingsHost();

        createThresholdPanel();
        buildLayout();
    }

    private MonitorView getRecordingSettings() {
        return owner.getSession2().getMonitorView();
    }

    @Override
    protected void onReset() {
        MonitorView settings = getRecordingSettings();
        thresholdPanel.setBlockingThreshold(settings.getBlockingThreshold());
        thresholdPanel.setWaitingThreshold(settings.getWaitingThreshold());
    }

    @Override
    public boolean isComplete() {
        // Writes the model as a side effect and always returns true, so each call commits the
        // current spinner values.
        MonitorView settings = getRecordingSettings();
        settings.setBlockingThreshold(thresholdPanel.getBlockingThreshold());
        settings.setWaitingThreshold(thresholdPanel.getWaitingThreshold());
        return true;
    }

    private void createThresholdPanel() {
        // Passes this page as owner and false for standalone, which the panel returns from
        // isStyled.
        thresholdPanel = new RecordingThresholdPanel(this, false);
    }

    private void buildLayout() {
        setLayout(new MigLayout("insets 0, fillx, wrap"));
        JPanel standalonePanel = SwingUtils.createTitledPanel("Recording Thresholds");
        standalonePanel.setLayout(new BorderLayout());
        standalonePanel.add(thresholdPanel, BorderLayout.CENTER);
        add(standalonePanel, "growx");
    }

}
