/*
 * Call tracer view settings page holding a trace limit panel, a time display selector and two
 * method display checkboxes. All of these are copied to and from the session's
 * CallTracerViewSettings. It extends NoticeComponent directly rather than SettingsPage, so it does
 * not use the stale flag, and saveToConfig() always returns true. createButtons() must run before
 * buildLayout() and the load and save methods, since all of them use the widgets it creates.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.view.CallTracerViewSettings;
import com.zendeno.settings.view.ViewSettingsBase;
import com.zendeno.view.config.option.RelativeMode;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CallTracerSettings extends NoticeComponent<SessionFrame> {

    /** Name of the panel where call tracer record options are displayed. */
    public static final String TRACE_PANEL_NAME = "traceRecordingPanel";

    private CallTracerLimitPanel traceOptions;
    private RadioButtonGroup<RelativeMode> timeDisplaySelector;
    private JCheckBox showSignatureBox;
    private JCheckBox showClassNamesBox;

    public CallTracerSettings(SessionFrame parent) {
        super(parent);
        setScrollable(false);
        init();
    }

    public CallTracerViewSettings getTracerSettings() {
        return getFrame().getSessionConf().getCallTracerSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        CallTracerViewSettings config = getTracerSettings();

        // The maximum trace count is kept in the config's threshold property, and the unprofiled
        // option in its record-filtered property.
        traceOptions.setMaxTraces(config.getThreshold());
        traceOptions.setRecordUnprofiled(config.isRecordFiltered());
        
        timeDisplaySelector.setSelectedValue(config.getTimeDisplay());

        showSignatureBox.setSelected(config.isShowSignature());
        showClassNamesBox.setSelected(config.isShowClassNamesForMethods());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        CallTracerViewSettings config = getTracerSettings();

        config.setThreshold(traceOptions.getMaxTraces());
        config.setRecordFiltered(traceOptions.isRecordUnprofiled());
        config.setTimeDisplay(timeDisplaySelector.getSelectedValue());
        config.setShowSignature(showSignatureBox.isSelected());
        config.setShowClassNamesForMethods(showClassNamesBox.isSelected());

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        timeDisplaySelector = new RadioButtonGroup<>(RelativeMode.values());

        showSignatureBox = new JCheckBox("Show signature");

        showClassNamesBox = new JCheckBox("Show class names in method nodes");

        // Passing no style source and false for recordUnprofiled makes the panel's isStyled()
        // return false.
        traceOptions = new CallTracerLimitPanel(null, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();

        setTitle("Call Tracer View Settings");

        JPanel mainPanel = getMainPanel();

        mainPanel.add(buildTracePanel());
        mainPanel.add(buildTimePanel());
        mainPanel.add(buildMethodPanel());
    }

    private JPanel buildTracePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Trace Recording");
        // BorderLayout center lets the limit panel fill the titled panel.
        panel.setLayout(new BorderLayout());
        panel.add(traceOptions, BorderLayout.CENTER);
        panel.setName(TRACE_PANEL_NAME);
        return panel;
    }

    private JPanel buildTimePanel() {
        return createVerticalPanel("Time Display", timeDisplaySelector);
    }

    private JPanel buildMethodPanel() {
        JPanel panel = createVerticalPanel("Method Display");
        panel.add(showSignatureBox);
        panel.add(showClassNamesBox);
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewSettingsBase getSettings() {
        return getTracerSettings();
    }
}
