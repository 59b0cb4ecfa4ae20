/*
 * Extends the shared probe settings panel with HTTP options: how URLs are reduced for hot spots,
 * which requests get remote tracking, how request time is measured, and whether events keep full
 * URLs. initComponents creates the widgets, buildPanel lays them out in a four-column grid, and
 * addOptions appends the full-URL checkbox after the base options. loadSettings and saveSettings
 * copy values between the widgets and the probe's HttpProbeSettings. The two script fields are
 * stored by key through loadScriptChooser and saveScriptChooser, under "hotspotScript" and
 * "trackingScript", and the keys must match in both directions.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.settings.http.HttpProbeSettings;
import com.zendeno.agent.probe.settings.http.HttpUrlMode;
import com.zendeno.agent.probe.settings.http.RemoteTrackingMode;
import com.zendeno.agent.probe.settings.http.TimeCalculationMode;
import com.zendeno.config.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpProbeSettingsPanel extends ProbeSettingsPanel
{
    /**
     * Public name set on the full-URL checkbox with setName, so code outside the panel can find
     * the checkbox by name.
     */
    public static final String FULL_QUERY_CHECKBOX_NAME = "fullQueryForEventsCheckBox";

    /**
     * HTML help text shown for the time calculation row; the <p> tags split it into paragraphs.
     */
    public static final String TIME_CALCULATION_HELP =
            "The duration of an HTTP request can be interpreted in different ways.<p>" +
            "You can chose to stop measuring when the request returns a response code or wait until the " +
            "entire body has been consumed an all streams have been closed.<p>" +
            "Waiting for body consumption may lead to times that are dominated by processing times in the " +
            "current JVM, depending on how the returned data is used.";

    private JCheckBox fullQueryCheckBox;
    private SegmentedSelector<HttpUrlMode> urlModeField;
    private ScriptChooserField hotspotScriptField;
    private SegmentedSelector<RemoteTrackingMode> remoteModeField;
    private ScriptChooserField trackingScriptField;
    private EnumComboBox<TimeCalculationMode> timeCalculationField;

    public HttpProbeSettingsPanel(Probe probe, ProbeSettingsContext ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        fullQueryCheckBox = registerComponent(new JCheckBox("Show full URLs in events"));
        fullQueryCheckBox.setName(FULL_QUERY_CHECKBOX_NAME);
        // Each SegmentedSelector is built from all constants of its enum, so buildPanel can fetch
        // the button for a given constant with getButton.
        urlModeField = registerComponent(new SegmentedSelector<>(HttpUrlMode.values()));
        // The script choosers take their enabled state from the second radio button of their
        // group, bound in addRadioGroup.
        hotspotScriptField = new ScriptChooserField();
        remoteModeField = registerComponent(new SegmentedSelector<>(RemoteTrackingMode.values()));
        trackingScriptField = new ScriptChooserField();
        timeCalculationField = new EnumComboBox<TimeCalculationMode>(TimeCalculationMode.values());
    }

    /**
     * Four columns match each radio group row: the label, the first button, the second button, and
     * a growing last column for the script field added with growx.
     */
    @Override
    protected String getLayoutConstraints()
    {
        return "[][][][grow]";
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();

        // The SCRIPT button is passed second, so the hotspot script field can be used only while
        // that button is selected; the remote tracking row below follows the same pattern.
        addRadioGroup("Hotspot URLs:",
                "Using the entire URL of an HTTP request does not result in good hot spots, " +
                "because URLs typically do not repeat.<p>By default, the query part of the URL is discarded, but " +
                "you can use a script to calculate the part of the URL that should be reported in the call tree and hot spots views.<p>" +
                "There is a separate option to retain the entire URLs for the events view.",
                urlModeField.getButton(HttpUrlMode.WITHOUT_QUERY), urlModeField.getButton(HttpUrlMode.SCRIPT), hotspotScriptField,
                panel);

        addRadioGroup("Remote tracking:",
                "Remote request tracking adds a special header to HTTP requests and tracking nodes into the call tree.<p>To limit tracking, " +
                "you can specify a script that determines whether a URL should be tracked or not.",
                remoteModeField.getButton(RemoteTrackingMode.ALL), remoteModeField.getButton(RemoteTrackingMode.SCRIPT), trackingScriptField,
                panel);

        // The label starts a new row indented by one INDENT, and the combo box follows in the same
        // row, spanning the remaining columns.
        HelpText.add(registerComponent(new JLabel("Time calculation:")), "newline, gapleft " + SizeConstants.INDENT, panel, TIME_CALCULATION_HELP).
            labelFor(registerComponent(new JLabel("Time calculation:")), timeCalculationField);
        panel.add(timeCalculationField, "spanx");

        return panel;
    }

    @Override
    protected void addOptions(JPanel panel)
    {
        super.addOptions(panel);

        // The full-URL checkbox sits on its own row, indented twice, and is enabled together with
        // the base class's enabling component.
        panel.add(EditorUiUtils.bindEnabled(fullQueryCheckBox, getEnablingComponent()), getNewlineConstraints() + ", spanx, gapleft " + 2 * SizeConstants.INDENT);
    }

    /**
     * Adds one row: a label with help text, two radio buttons, and a script field whose enabled
     * state follows button2. The label is linked to all three controls.
     */
    private void addRadioGroup(String title, String helpText, JRadioButton button1, JRadioButton button2,
                               ScriptChooserField scriptField, JPanel panel)
    {
        HelpText.add(registerComponent(new JLabel(title)), "newline, gapleft " + SizeConstants.INDENT, panel, helpText).
            labelFor(registerComponent(new JLabel(title)), button1, button2, scriptField);
        panel.add(button1);
        panel.add(button2);
        panel.add(EditorUiUtils.bindEnabled(scriptField, button2), "growx");
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        final HttpProbeSettings settings = getProbeSettings();

        fullQueryCheckBox.setSelected(settings.isFullUrlsForEvents());
        urlModeField.setSelectedValue(settings.getUrlMode());
        // Script values are loaded by key rather than through HttpProbeSettings getters;
        // saveSettings uses the same keys.
        loadScriptChooser(hotspotScriptField, "hotspotScript");
        remoteModeField.setSelectedValue(settings.getTrackingMode());
        loadScriptChooser(trackingScriptField, "trackingScript");
        timeCalculationField.setSelectedItem(settings.getTimeCalculation());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final HttpProbeSettings settings = getProbeSettings();
        final SettingsUpdater su = getSettingsUpdater();

        // Each setting is recorded before its setter runs, so recordChange compares the widget
        // value with the value still stored; reversing the pair would always pass two equal
        // values.
        su.recordChange(fullQueryCheckBox.isSelected(), settings.isFullUrlsForEvents());
        settings.setFullUrlsForEvents(fullQueryCheckBox.isSelected());

        su.recordChange(urlModeField.getSelectedValue(), settings.getUrlMode());
        settings.setUrlMode(urlModeField.getSelectedValue());
        saveScriptChooser(hotspotScriptField, "hotspotScript");

        su.recordChange(remoteModeField.getSelectedValue(), settings.getTrackingMode());
        settings.setTrackingMode(remoteModeField.getSelectedValue());
        saveScriptChooser(trackingScriptField, "trackingScript");

        su.recordChange(timeCalculationField.getSelectedItem(), settings.getTimeCalculation());
        settings.setTimeCalculation(timeCalculationField.getSelectedItem());
    }

    private HttpProbeSettings getProbeSettings()
    {
        return (HttpProbeSettings) getProbe().getSettings();
    }
}
