/*
 * Configures the HTTP client probe: a URL mode and a tracking mode, each chosen by a pair of radio
 * buttons with a script editor, plus a response timing combo and a full-URL checkbox for events.
 * initComponents creates the controls. buildContent adds one row per mode and a timing row beneath
 * the inherited content. addExtraControls places the full-URL box under the record-events box.
 * refreshFromConfig copies HttpClientProbeSettings and the two script entries into the controls,
 * and saveToConfig does the reverse, recording each old and new pair with the probe view before
 * overwriting it.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.EnumRadioButtons;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.agent.probe.httpclient.HttpClientProbeSettings;
import com.zendeno.agent.probe.httpclient.ResponseTiming;
import com.zendeno.agent.probe.httpclient.TrackingMode;
import com.zendeno.agent.probe.httpclient.UrlMode;
import com.zendeno.core.Probe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpClientSettingsPanel extends ProbeConfigPanel {
  public static final String FULL_QUERY_CHECKBOX_NAME = "fullQueryForEventsCheckBox";
  /**
   * Built once at class initialization and reused as the help text of the time calculation label.
   */
  public static final String TIMING_HELP =
      FrontendMessages.getText(
          "http.client.probe.timing",
          "The duration of an HTTP request can be interpreted in different ways."
              + "<p>You can chose to stop measuring when the request returns a response code or wait until "
              + "the entire body has been consumed an all streams have been closed.</p>"
              + "<p>Waiting for body consumption may lead to times that are dominated by processing times "
              + "in the current JVM, depending on how the returned data is used.</p>");
  private JCheckBox fullUrlsBox;
  private EnumRadioButtons<UrlMode> hotspotTypeGroup;
  private SecondaryEntryEditor hotspotScriptField;
  private EnumRadioButtons<TrackingMode> trackingTypeGroup;
  private SecondaryEntryEditor trackingScriptField;
  /**
   * Declared without a type argument, so its selected value comes back untyped and is cast to
   * ResponseTiming when saving.
   */
  private EnumComboBox timeCalculationCombo;

  public HttpClientSettingsPanel(Probe probe, ProbeConfigView context) {
    super(probe, context);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    fullUrlsBox = addControl(new JCheckBox(FrontendMessages.getMessage("full.urls.in.events.checkbox")));
    fullUrlsBox.setName(FULL_QUERY_CHECKBOX_NAME);
    hotspotTypeGroup = addControl(new EnumRadioButtons<>(UrlMode.values()));
    // The script editors are not passed to addControl here; addRadioRow ties each one to its
    // script radio button through enableWith instead.
    hotspotScriptField = new SecondaryEntryEditor();
    trackingTypeGroup = addControl(new EnumRadioButtons<>(TrackingMode.values()));
    trackingScriptField = new SecondaryEntryEditor();
    // Only the inner combo box is passed to addControl, while buildContent adds and binds the
    // wrapper itself.
    timeCalculationCombo = new EnumComboBox(ResponseTiming.values());
    addControl(timeCalculationCombo.getComboBox());
  }

  @Override
  protected String getColumnConstraints() {
    return "[][][][grow]";
  }

  @Override
  protected JComponent buildContent() {
    JPanel panel = (JPanel) super.buildContent();
    addRadioRow(
        FrontendMessages.getMessage("hotspot.urls.label"),
        FrontendMessages.getText(
            "http.client.probe.hotspot.type",
            "Using the entire URL of an HTTP request does not result in good hot spots, because URLs typically do not repeat."
                + "<p>By default, the query part of the URL is discarded, but you can use a script to calculate"
                + " the part of the URL that should be reported in the call tree and hot spots views.</p>"
                + "<p>There is a separate option to retain the entire URLs for the events view.</p>"),
        hotspotTypeGroup.getButton(UrlMode.WITHOUT_QUERY),
        hotspotTypeGroup.getButton(UrlMode.SCRIPT),
        hotspotScriptField,
        panel);
    addRadioRow(
        FrontendMessages.getMessage("remote.tracking.label"),
        FrontendMessages.getText(
            "http.client.probe.tracking.type",
            "Remote request tracking adds a special header to HTTP requests and tracking"
                + " nodes into the call tree.<p>To limit tracking, you can specify a script that"
                + " determines whether a URL should be tracked or not.</p>"),
        trackingTypeGroup.getButton(TrackingMode.ALL),
        trackingTypeGroup.getButton(TrackingMode.SCRIPT),
        trackingScriptField,
        panel);
    // The timing label takes the first column, and the combo then spans the remaining three.
    SwingLafUtils.addLabelWithHelp(
            addControl(bindEnabled(new JLabel(FrontendMessages.getMessage("time.calculation.label")))),
            "newline, gapleft " + LayoutConstants.INDENT,
            panel,
            TIMING_HELP)
        .linkComponents(new JComponent[] {timeCalculationCombo});
    panel.add(bindEnabled(timeCalculationCombo), "spanx");
    return panel;
  }

  @Override
  protected void addExtraControls(JPanel panel) {
    super.addExtraControls(panel);
    // Tied through enableWith to the record-events checkbox and indented two levels so it sits
    // beneath that box.
    panel.add(
        ComponentUtil.enableWith(fullUrlsBox, getRecordEventsCheckBox()),
        "newline, spanx, gapleft " + 2 * LayoutConstants.INDENT);
  }

  /**
   * Lays out one mode row: a label with help, the plain mode button, the script mode button, and
   * the script editor tied to the script button through enableWith, filling the four columns in
   * order.
   */
  private void addRadioRow(
      String label,
      String help,
      JRadioButton typeButton,
      JRadioButton scriptTypeButton,
      SecondaryEntryEditor scriptEditor,
      JPanel panel) {
    SwingLafUtils.addLabelWithHelp(bindEnabled(addControl(new JLabel(label))), "newline, gapleft " + LayoutConstants.INDENT, panel, help)
        .linkComponents(addControl(new JLabel(label)), typeButton, scriptTypeButton, scriptEditor);
    panel.add(bindEnabled(typeButton));
    panel.add(bindEnabled(scriptTypeButton));
    // growx lets the editor take the growing fourth column.
    panel.add(ComponentUtil.enableWith(scriptEditor, scriptTypeButton), "growx");
  }

  @Override
  protected void refreshFromConfig() {
    super.refreshFromConfig();
    HttpClientProbeSettings config = getHttpClientConfig();
    fullUrlsBox.setSelected(config.isFullQuery());
    hotspotTypeGroup.setSelectedValue(config.getUrlMode());
    // The script entry keys "hotspotScript" and "trackingScript" are repeated in saveToConfig;
    // changing one side alone would break the round trip.
    addSecondaryEntry(hotspotScriptField, "hotspotScript");
    trackingTypeGroup.setSelectedValue(config.getTrackingMode());
    addSecondaryEntry(trackingScriptField, "trackingScript");
    timeCalculationCombo.setSelectedValue(config.getTiming());
  }

  @Override
  public void saveToConfig() {
    super.saveToConfig();
    HttpClientProbeSettings config = getHttpClientConfig();
    BuiltInProbesView context = getProbeView();
    // Each recordChange call precedes its setter, because after the setter the getter returns the
    // new value and both compared values would be identical.
    context.recordChange(fullUrlsBox.isSelected(), config.isFullQuery());
    config.setFullQuery(fullUrlsBox.isSelected());
    context.recordChange(hotspotTypeGroup.getSelectedValue(), config.getUrlMode());
    config.setUrlMode(hotspotTypeGroup.getSelectedValue());
    // Each script entry is saved right after its mode, in the same order refreshFromConfig loads
    // them.
    addSecondaryEntryWithRecord(hotspotScriptField, "hotspotScript");
    context.recordChange(trackingTypeGroup.getSelectedValue(), config.getTrackingMode());
    config.setTrackingMode(trackingTypeGroup.getSelectedValue());
    addSecondaryEntryWithRecord(trackingScriptField, "trackingScript");
    context.recordChange((ResponseTiming) timeCalculationCombo.getSelectedValue(), config.getTiming());
    config.setTiming((ResponseTiming) timeCalculationCombo.getSelectedValue());
  }

  /**
   * If the probe's settings are not HttpClientProbeSettings, this cast throws ClassCastException.
   */
  private HttpClientProbeSettings getHttpClientConfig() {
    return (HttpClientProbeSettings) getProbeConfig().getSettings();
  }
}
