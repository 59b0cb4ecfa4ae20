/*
 * Edits call-tracer view settings that live in two stores. The recording option and limit go into
 * the frontend's SessionConfig, while time display, signature and class-name display go into the
 * session's CallTracerConfig. updateControls and applyChanges fetch both stores on every call and
 * move the same five values in opposite directions. The content is laid out as three stacked
 * sections: recording, time display and method display.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChoice;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.OptionPanels;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.zendeno.config.SessionConfig;
import com.zendeno.backend.viewsettings.CallTracerConfig;
import com.zendeno.backend.viewsettings.ComparisonConfig;
import com.zendeno.backend.viewsettings.options.TimeDisplay;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class CallTracerSettings extends AbstractSettingsDialog<MainWindow> {
    /**
     * Given as the component name of the titled wrapper around the recording page.
     */
    public static final String TRACE_RECORDING_PANEL = "traceRecordingPanel";
    private CallTracerSettingsPage recordingPanel;
    private EnumChoice<TimeDisplay> timeDisplayCombo;
    private JCheckBox showSignatureCheckBox;
    private JCheckBox showClassNamesCheckBox;

    public CallTracerSettings(MainWindow frame) {
        super(frame);

        setApplyButtonVisible(false);

        setupDialog();
    }

    public CallTracerConfig getCallTracerSettings() {
        return getSession().getCallTracerConfig();
    }

    @Override
    protected void updateControls() {
        CallTracerConfig config = getCallTracerSettings();
        // Obtained from the frontend, not from the session that supplies the CallTracerConfig.
        SessionConfig sessionConf = getFrontend().getSessionConf();

        // The recording page takes the option and the limit through two setValue calls;
        // applyChanges reads them back separately with getOption and getLimit.
        recordingPanel.setValue(sessionConf.getTraceRecordingOption());
        recordingPanel.setValue(sessionConf.getTraceRecordingLimit());

        timeDisplayCombo.setSelectedValue(config.getTimeDisplay());

        showSignatureCheckBox.setSelected(config.isShowSignature());
        showClassNamesCheckBox.setSelected(config.isShowClassNames());
    }

    @Override
    protected boolean applyChanges() {
        CallTracerConfig config = getCallTracerSettings();
        SessionConfig sessionConf = getFrontend().getSessionConf();

        sessionConf.setTraceRecordingOption(recordingPanel.getOption());
        sessionConf.setTraceRecordingLimit(recordingPanel.getLimit());

        config.setTimeDisplay(timeDisplayCombo.getSelectedValue());

        config.setShowSignature(showSignatureCheckBox.isSelected());
        config.setShowClassNames(showClassNamesCheckBox.isSelected());

        // Always reports success; no value is validated here.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        timeDisplayCombo = new EnumChoice<>(TimeDisplay.values());

        showSignatureCheckBox = new JCheckBox(FrontendMessages.getMessage("show.signature.checkbox"));
        showClassNamesCheckBox = new JCheckBox(
                FrontendMessages.getMessage("show.class.names.in.method.nodes.checkbox"));

        recordingPanel = new CallTracerSettingsPage(null);
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        setTitle(FrontendMessages.getMessage("call.tracer.view.settings.title"));

        JPanel panel = getContentPanel();

        // Sections are stacked in this order: recording, then time display, then method display.
        panel.add(createRecordingPanel());

        panel.add(createTimeDisplayPanel());

        panel.add(createMethodDisplayPanel());
    }

    private JPanel createRecordingPanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("trace.recording.title"));

        panel.setLayout(new BorderLayout());

        // "Center" is the BorderLayout center constraint, so the recording page fills the titled
        // panel.
        panel.add(recordingPanel, "Center");

        // The name lets the wrapper panel be looked up.
        panel.setName(TRACE_RECORDING_PANEL);

        return panel;
    }

    private JPanel createTimeDisplayPanel() {
        return OptionPanels.createInlineChoicePanel(FrontendMessages.getMessage("time.display.title"), timeDisplayCombo);
    }

    private JPanel createMethodDisplayPanel() {
        // The title comes from createTitledPanel, and the two check boxes are added below it.
        JPanel panel = createTitledPanel(FrontendMessages.getMessage("method.display.title"));

        panel.add(showSignatureCheckBox);
        panel.add(showClassNamesCheckBox);

        return panel;
    }

    @Override
    public ComparisonConfig getSettings() {
        return getCallTracerSettings();
    }
}
