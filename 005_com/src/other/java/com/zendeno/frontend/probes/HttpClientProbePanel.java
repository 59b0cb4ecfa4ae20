/*
 * Settings panel for the HTTP client probe. It builds two radio groups, one for how URLs appear as
 * hot spots and one for which requests are tracked remotely. Each group pairs a script key field
 * with its script option. A combo box selects the timing phase, and an extra checkbox keeps full
 * URLs for events. The controls are created in initRenderer and laid out in isTransparent and
 * addExtraRows. ensureBuilt loads them from HttpClientSettings, and commit writes them back,
 * calling applyFlag or applyValue with the old value before each setter.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.RowLayout;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.hbase.httpclient.HttpClientSettings;
import com.zendeno.agent.probe.hbase.httpclient.HttpHotspotType;
import com.zendeno.agent.probe.hbase.httpclient.HttpTimingPhase;
import com.zendeno.agent.probe.hbase.httpclient.HttpTrackingType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpClientProbePanel extends ProbePanel {
    /**
     * Component name given to the full-URL checkbox. It is the same string as the constant of the
     * same name in HttpServerProbePanel.
     */
    public final static String fullQueryForEventsCheckBox = "fullQueryForEventsCheckBox";

    /**
     * Built once at class load and used as the help text of the time calculation row.
     */
    public static final String timingHelpText = FrontendMessages.getHtml(
        "http.client.probe.timing",
        "The duration of an HTTP request can be interpreted in different ways." +
        "<p>You can chose to stop measuring when the request returns a response code or wait until the entire body has been consumed an all streams have been closed.</p>" +
        "<p>Waiting for body consumption may lead to times that are dominated by processing times in the current JVM, depending on how the returned data is used.</p>"
    );

    private JCheckBox fullUrlsCheckBox;
    private EnumRadioButtonGroup<HttpHotspotType> urlHotspotSelector;
    private ProbePanel.ProbeKeyField hotspotScriptField;
    private EnumRadioButtonGroup<HttpTrackingType> urlTrackingSelector;
    private ProbePanel.ProbeKeyField trackingScriptField;
    private EnumComboPanel<HttpTimingPhase> timeCalculationSelector;

    public HttpClientProbePanel(Probe2 probeItem, ProbeTableView view) {
        super(probeItem, view);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        fullUrlsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("full.urls.in.events.checkbox")));
        fullUrlsCheckBox.setName(fullQueryForEventsCheckBox);
        urlHotspotSelector = addComponent(new EnumRadioButtonGroup<>(HttpHotspotType.values()));
        // The script key fields are not passed to addComponent, unlike the selectors and the
        // full-URL checkbox.
        hotspotScriptField = new ProbePanel.ProbeKeyField();
        urlTrackingSelector = addComponent(new EnumRadioButtonGroup<>(HttpTrackingType.values()));
        trackingScriptField = new ProbePanel.ProbeKeyField();
        timeCalculationSelector = new EnumComboPanel<>(HttpTimingPhase.values());
        // Only the inner combo box is registered with addComponent; the wrapping EnumComboPanel is
        // added to the panel later.
        addComponent(timeCalculationSelector.getComboBox());
    }

    @Override
    protected String getColumnLayout() {
        // Four columns, the last growing. Each radio row holds a label, the two option buttons and
        // the growing key field.
        return "[][][][grow]";
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) super.isTransparent();

        // Only two buttons of each enum group are placed, WITHOUT_QUERY and SCRIPT for hot spots
        // and ALL and SCRIPT for tracking.
        addRadioGroup(
            FrontendMessages.getMessage("hotspot.urls.label"),
            FrontendMessages.getHtml(
                "http.client.probe.hotspot.type",
                "Using the entire URL of an HTTP request does not result in good hot spots, because URLs typically do not repeat." +
                    "<p>By default, the query part of the URL is discarded, but you can use a script to calculate the part of the URL that should be reported in the call tree and hot spots views.</p>" +
                    "<p>There is a separate option to retain the entire URLs for the events view.</p>"
            ),
            urlHotspotSelector.getButton(HttpHotspotType.WITHOUT_QUERY),
            urlHotspotSelector.getButton(HttpHotspotType.SCRIPT),
            hotspotScriptField,
            panel
        );

        addRadioGroup(
            FrontendMessages.getMessage("remote.tracking.label"),
            FrontendMessages.getHtml(
                "http.client.probe.tracking.type",
                "Remote request tracking adds a special header to HTTP requests and tracking nodes into the call tree." +
                    "<p>To limit tracking, you can specify a script that determines whether a URL should be tracked or not.</p>"
            ),
            urlTrackingSelector.getButton(HttpTrackingType.ALL),
            urlTrackingSelector.getButton(HttpTrackingType.SCRIPT),
            trackingScriptField,
            panel
        );

        // The label row takes timingHelpText as help and lists the selector as its dependent. The
        // selector then fills the rest of the row with spanx.
        RowLayout.addRow(addComponent(bindEnabledState(new JLabel(FrontendMessages.getMessage("time.calculation.label")))), "newline, gapleft " + ThemeColors.gap,
                panel, timingHelpText
        ).setDependents(timeCalculationSelector);

        panel.add(bindEnabledState(timeCalculationSelector), "spanx");

        return panel;
    }

    @Override
    protected void addExtraRows(JPanel panel) {
        super.addExtraRows(panel);
        // Indented by two gaps, one level deeper than the rows built in isTransparent.
        panel.add(SwingLafUtils.bindEnabled(fullUrlsCheckBox, updateColors()), "newline, spanx, gapleft " + 2 * ThemeColors.gap);
    }

    /**
     * Builds one labelled row. It adds the title label through RowLayout.addRow with htmlText as
     * help, then the two radio buttons, then the key field with growx. The key field is passed to
     * bindEnabled together with scriptButton.
     */
    private void addRadioGroup(String title, String htmlText, JRadioButton withoutButton, JRadioButton scriptButton, ProbePanel.ProbeKeyField keyField, JPanel panel) {
        RowLayout.addRow(bindEnabledState(addComponent(new JLabel(title))), "newline, gapleft " + ThemeColors.gap,
            panel, htmlText).setDependents(addComponent(new JLabel(title)), withoutButton, scriptButton, keyField);
        panel.add(bindEnabledState(withoutButton));
        panel.add(bindEnabledState(scriptButton));
        panel.add(SwingLafUtils.bindEnabled(keyField, scriptButton), "growx");
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        HttpClientSettings sc = getHttpClientConfig();
        fullUrlsCheckBox.setSelected(sc.isFullUrls());
        urlHotspotSelector.setSelectedValue(sc.getHotspotType());
        // The key strings "hotspotScript" and "trackingScript" must match the ones used by
        // bindKeyBean in commit.
        bindKeyItem(hotspotScriptField, "hotspotScript");
        urlTrackingSelector.setSelectedValue(sc.getTrackingType());
        bindKeyItem(trackingScriptField, "trackingScript");
        this.timeCalculationSelector.setSelectedValue(sc.getTimeCalculation());
    }

    @Override
    public void commit() {
        super.commit();
        HttpClientSettings sc = getHttpClientConfig();
        BuiltInProbesPanel s = getSettingsModel();
        s.applyFlag(fullUrlsCheckBox.isSelected(), sc.isFullUrls());
        sc.setFullUrls(fullUrlsCheckBox.isSelected());

        // Enum choices go through applyValue instead of applyFlag, again before the setter stores
        // the new value.
        s.applyValue(urlHotspotSelector.getSelectedValue(), sc.getHotspotType());
        sc.setHotspotType(urlHotspotSelector.getSelectedValue());
        // The script key field is committed right after the type it belongs to, using the same key
        // as in ensureBuilt.
        bindKeyBean(hotspotScriptField, "hotspotScript");

        s.applyValue(urlTrackingSelector.getSelectedValue(), sc.getTrackingType());
        sc.setTrackingType(urlTrackingSelector.getSelectedValue());
        bindKeyBean(trackingScriptField, "trackingScript");

        s.applyValue(timeCalculationSelector.getSelectedValue(), sc.getTimeCalculation());
        sc.setTimeCalculation(this.timeCalculationSelector.getSelectedValue());
    }

    private HttpClientSettings getHttpClientConfig() {
        return (HttpClientSettings) getProbeConfig().getConfiguration();
    }

}
