/*
 * Extends the generic probe editor with HTTP client options: full URLs in events, how hot spot
 * URLs are formed, which requests are tracked remotely, and when a request's duration ends.
 * createComponents builds the controls, createPanel arranges them in a four-column grid, and
 * addExtraControls places the full-URL box under the record-events box. load copies an
 * HttpClientProbeConfig into the controls. save writes the values back and passes each new/old
 * pair to the probes view's trackChange. The two script fields are read and written through the
 * options "hotspotScript" and "trackingScript".
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpLabels;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.apache5.http.HotspotUrlMode;
import com.zendeno.agent.probe.apache5.http.HttpClientProbeConfig;
import com.zendeno.agent.probe.apache5.http.TimingMode;
import com.zendeno.agent.probe.apache5.http.TrackingUrlMode;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpClientProbePanel extends ProbeEditorPanel {

    public static final String FULL_QUERY_NAME = "fullQueryForEventsCheckBox";
    /**
     * HTML help shown next to the time calculation label in createPanel.
     */
    public static final String TIMING_HELP = FrontendMessages.getHtml("http.client.probe.timing",
            "The duration of an HTTP request can be interpreted in different ways.<p>" +
            "You can chose to stop measuring when the request returns a response code " +
            "or wait until the entire body has been consumed an all streams have been closed.</p><p>" +
            "Waiting for body consumption may lead to times that are dominated by processing " +
            "times in the current JVM, depending on how the returned data is used.</p>"
    );

    private JCheckBox fullQueryBox;
    private EnumRadioButtonGroup<HotspotUrlMode> hotspotTypeGroup;
    private ListOptionBinding hotspotScriptField;
    private EnumRadioButtonGroup<TrackingUrlMode> trackingTypeGroup;
    private ListOptionBinding trackingScriptField;
    private EnumSelector<TimingMode> timingGroup;

    public HttpClientProbePanel(ProbeType probeType, ProbeTable probesView) {
        super(probeType, probesView);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The two script fields are not registered here; each is enabled through its row's second
        // radio button instead, see layoutRadioRow.
        fullQueryBox = register(new JCheckBox(FrontendMessages.getMessage("full.urls.in.events.checkbox")));
        fullQueryBox.setName(FULL_QUERY_NAME);

        hotspotTypeGroup = register(new EnumRadioButtonGroup<>(HotspotUrlMode.values()));
        hotspotScriptField = new ListOptionBinding();

        trackingTypeGroup = register(new EnumRadioButtonGroup<>(TrackingUrlMode.values()));
        trackingScriptField = new ListOptionBinding();

        timingGroup = new EnumSelector<>(TimingMode.values());
        // Only the selector's input component is registered, while createPanel adds the selector
        // itself to the panel.
        register(timingGroup.getInputComponent());
    }

    @Override
    protected String getColumnConstraints() {
        // Four columns: the row label, the two radio buttons, and a growing column for the script
        // field.
        return "[][][][grow]";
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // Hot spot row: WITHOUT_QUERY and SCRIPT buttons, with the script field bound to the
        // SCRIPT button.
        layoutRadioRow(FrontendMessages.getMessage("hotspot.urls.label"),
                FrontendMessages.getHtml("http.client.probe.hotspot.type",
                        "Using the entire URL of an HTTP request does not result in good hot spots, because " +
                                "URLs typically do not repeat.<p>By default, the query part of the URL is discarded, " +
                                "but you can use a script to calculate the part of the URL that should be reported in " +
                                "the call tree and hot spots views.</p><p>There is a separate option to retain the " +
                                "entire URLs for the events view.</p>"),
                hotspotTypeGroup.getButton(HotspotUrlMode.WITHOUT_QUERY),
                hotspotTypeGroup.getButton(HotspotUrlMode.SCRIPT),
                hotspotScriptField,
                panel
        );
        layoutRadioRow(FrontendMessages.getMessage("remote.tracking.label"),
                FrontendMessages.getHtml("http.client.probe.tracking.type",
                        "Remote request tracking adds a special header to HTTP requests and tracking nodes into " +
                                "the call tree.<p>To limit tracking, you can specify a script that determines whether " +
                                "a URL should be tracked or not.</p>"),
                trackingTypeGroup.getButton(TrackingUrlMode.ALL),
                trackingTypeGroup.getButton(TrackingUrlMode.SCRIPT),
                trackingScriptField,
                panel
        );

        // The time label passes through register and bindToCheckBox, starts a new indented row and
        // is linked with the selector for help; the selector then spans the remaining columns.
        HelpLabels.addWithHelp(
                register(bindToCheckBox(new JLabel(FrontendMessages.getMessage("time.calculation.label")))),
                "newline, gapleft " + UiConstants.checkBoxWidth,
                panel,
                TIMING_HELP
        ).linkComponents(timingGroup);
        panel.add(bindToCheckBox(timingGroup), "spanx");
        return panel;
    }

    @Override
    protected void addExtraControls(JPanel panel) {
        super.addExtraControls(panel);
        // Indented by two check box widths, one level deeper than the option rows, and bound to
        // the record-events box; for example, a checkBoxWidth of 20 gives gapleft 40.
        panel.add(GuiUtils.bindEnabled(fullQueryBox, getRecordEventsCheckBox()), getRowConstraints() + ", spanx, gapleft " + (2*UiConstants.checkBoxWidth));
    }

    /**
     * Fills one row of the four-column grid: the label with help in the first column, the two
     * buttons next, then the script field growing in the last column. The field is bound to
     * optionButton2, and both callers pass their SCRIPT mode as that second button.
     */
    private void layoutRadioRow(String rowLabel, String help, JRadioButton optionButton1, JRadioButton optionButton2, ListOptionBinding scriptBinding, JPanel panel) {
        HelpLabels.addWithHelp(
                bindToCheckBox(register(new JLabel(rowLabel))),
                "newline, gapleft " + UiConstants.checkBoxWidth,
                panel,
                help
        ).linkComponents(
                register(new JLabel(rowLabel)),
                optionButton1,
                optionButton2,
                scriptBinding
        );
        panel.add(bindToCheckBox(optionButton1));
        panel.add(bindToCheckBox(optionButton2));
        panel.add(GuiUtils.bindEnabled(scriptBinding, optionButton2), "growx");
    }

    @Override
    protected void load() {
        // The superclass load runs first. The script fields are filled by bindJavaOption under
        // names that save must repeat exactly.
        super.load();
        HttpClientProbeConfig probe = getProbe();
        fullQueryBox.setSelected(probe.isFullQueryForEvents());

        hotspotTypeGroup.setSelectedValue(probe.getHotspotUrlMode());
        bindJavaOption(hotspotScriptField, "hotspotScript");
        trackingTypeGroup.setSelectedValue(probe.getTrackingUrlMode());
        bindJavaOption(trackingScriptField, "trackingScript");

        timingGroup.setSelectedValue(probe.getTimingMode());
    }

    @Override
    public void save() {
        super.save();
        HttpClientProbeConfig probe = getProbe();
        ProbesView probesView = getProbesView();
        // Each trackChange reads the stored value before the setter that follows replaces it.
        probesView.trackChange(fullQueryBox.isSelected(), probe.isFullQueryForEvents());
        probe.setFullQueryForEvents(fullQueryBox.isSelected());

        probesView.trackChange(hotspotTypeGroup.getSelectedValue(), probe.getHotspotUrlMode());
        probe.setHotspotUrlMode(hotspotTypeGroup.getSelectedValue());
        bindJavaValue(hotspotScriptField, "hotspotScript");
        probesView.trackChange(trackingTypeGroup.getSelectedValue(), probe.getTrackingUrlMode());
        probe.setTrackingUrlMode(trackingTypeGroup.getSelectedValue());
        bindJavaValue(trackingScriptField, "trackingScript");

        probesView.trackChange(timingGroup.getSelectedValue(), probe.getTimingMode());
        probe.setTimingMode(timingGroup.getSelectedValue());
    }

    /**
     * Casts the current settings' config, so it is only valid while this panel edits a probe whose
     * config is an HttpClientProbeConfig.
     */
    private HttpClientProbeConfig getProbe() {
        return (HttpClientProbeConfig) getSettings().getConfig();
    }

}
