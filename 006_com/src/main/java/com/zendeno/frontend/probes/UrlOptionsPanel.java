/*
 * Extends the servlet probe settings with URL options: showing full URLs in events, turning URL
 * splitting on, and choosing how URLs are split, by request path, by a retained list of request
 * parameters, or by a script. build loads each control from the ServletProbeConfig and from the
 * "requestResolver" script entry. commit writes them back, reporting each value to the parent
 * ProbeSetPanel before setting it.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TooltipLabel;
import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.agent.probe.hooks.ServletProbeConfig;
import com.zendeno.session.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * An options panel for servlet probe options.
 */
public class UrlOptionsPanel extends ProbeSettingsPanel {

  private JCheckBox showFullUrlsBox;
  private RadioButtonGroup urlModeGroup;
  private JTextField parametersField;
  /**
   * Editor for the "requestResolver" script used by the script splitting mode.
   */
  private ProbeSettingsView scriptPanel;
  private JCheckBox urlSplitBox;

  public UrlOptionsPanel(ProbeType probeType, ProbeTablePanel tableModel) {
    super(probeType, tableModel);
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    showFullUrlsBox = (JCheckBox)addComponent(new JCheckBox("Show full URLs in events"));
    urlSplitBox = (JCheckBox)addComponent(new JCheckBox("URL splitting in the call tree:"));
    urlModeGroup = new RadioButtonGroup(UrlSplitMode.values());
    for (JRadioButton button : (Collection<JRadioButton>)urlModeGroup.getButtons()) {
      addComponent(button);
    }
    parametersField = addComponent(new UndoTextField());
    scriptPanel = new ProbeSettingsView(this);
  }

  @Override
  protected String getColumnLayout() {
    // Three columns: the split check box, the radio buttons, and a growing column for the
    // parameters field and the script panel.
    return "[][][grow]";
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel extraPanel = (JPanel)super.createExtraComponent();
    // enable the "full URLs" check box only if the record events check box is active
    extraPanel.add(SwingUtils.bindEnabledState(showFullUrlsBox, getRecordEventsBox()),
                   "newline 0, spanx, gapleft " + 2 * SwingUtils.CHECK_BOX_WIDTH);
    extraPanel.add(wrapWithLabel(urlSplitBox), "newline, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    // Each radio button is enabled only while the URL splitting box is checked.
    extraPanel.add(wrapWithSplit(urlModeGroup.getButton(UrlSplitMode.PATH)));
    extraPanel.add(wrapWithSplit(urlModeGroup.getButton(UrlSplitMode.REQUEST_PARAMETERS)), "newline, skip");
    // The parameters field and its hint label are enabled only while REQUEST_PARAMETERS is
    // selected; "skip" on the row above keeps the radio buttons aligned in the second column.
    extraPanel.add(wrapWithMode(parametersField, UrlSplitMode.REQUEST_PARAMETERS), "growx, split");
    extraPanel.add(wrapWithMode(addComponent(new TooltipLabel("Enter a comma-separated list of request parameters that should be retained for URL splitting")),
                                UrlSplitMode.REQUEST_PARAMETERS));
    extraPanel.add(wrapWithSplit(urlModeGroup.getButton(UrlSplitMode.SCRIPT)), "newline, skip");
    // The script panel follows the SCRIPT radio button in the same way.
    extraPanel.add(wrapWithMode(scriptPanel, UrlSplitMode.SCRIPT), "growx");
    return extraPanel;
  }

  private JComponent wrapWithMode(JComponent component, UrlSplitMode urlSplitMode) {
    return SwingUtils.bindEnabledState(component, urlModeGroup.getButton(urlSplitMode));
  }
  private JComponent wrapWithSplit(JComponent component) {
    return SwingUtils.bindEnabledState(component, urlSplitBox);
  }

  @Override
  protected void build() {
    super.build();
    ServletProbeConfig probe = getProbe();
    urlSplitBox.setSelected(probe.isUrlSplitting());
    showFullUrlsBox.setSelected(probe.isFullQuery());
    // The stored resolution code picks the radio button; for example, 3 selects SCRIPT.
    urlModeGroup.select(UrlSplitMode.fromValue(probe.getResolution()));
    parametersField.setText(probe.getRetainedParameters());
    loadEntry(scriptPanel, "requestResolver");
  }

  @Override
  public void commit() {
    super.commit();

    ServletProbeConfig probe = getProbe();
    ProbeSetPanel panel = getParentPanel();
    panel.checkBooleanChanged(urlSplitBox.isSelected(), probe.isUrlSplitting());
    probe.setUrlSplitting(urlSplitBox.isSelected());

    panel.checkBooleanChanged(showFullUrlsBox.isSelected(), probe.isFullQuery());
    probe.setFullQuery(showFullUrlsBox.isSelected());
    // The chosen mode's code is stored whether or not splitting is checked, so switching splitting
    // off keeps the last mode.
    panel.checkIntChanged(((UrlSplitMode)urlModeGroup.getSelected()).getValue(), probe.getResolution());
    probe.setResolution(((UrlSplitMode)urlModeGroup.getSelected()).getValue());
    panel.checkObjectChanged(parametersField.getText(), probe.getRetainedParameters());
    probe.setRetainedParameters(parametersField.getText());
    ((ProbeConfig)getConfig()).getScriptConfig("requestResolver").setEnabled(urlModeGroup.isSelected(UrlSplitMode.SCRIPT));
    // The script content is saved whichever mode is chosen; only the enabled flag set just before
    // depends on SCRIPT.
    saveEntry(scriptPanel, "requestResolver");
  }

  private ServletProbeConfig getProbe() {
    return (ServletProbeConfig)((ProbeConfig)getConfig()).getProbeDefinition();
  }

}
