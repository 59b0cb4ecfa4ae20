/*
 * Adds one check box to the prepared-statement probe settings for resolving the parameters of
 * single events. The box is created in initCellRenderer, placed in createExtraComponent, loaded
 * from the probe's captureParameters flag in build and written back in commit.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.hooks.PreparedStatementConfig;
import com.zendeno.session.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An options panel for prepared statements.
 */
public class PreparedStatementOptionsPanel extends ProbeSettingsPanel {

  private JCheckBox resolveParamsBox;

  public PreparedStatementOptionsPanel(ProbeType probeType, ProbeTablePanel tableModel) {
    super(probeType, tableModel);
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    resolveParamsBox = (JCheckBox)addComponent(new JCheckBox("Resolve parameters of prepared statements for single events"));
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel extraPanel = (JPanel)super.createExtraComponent();
    // Starts a new row with no gap, spans all columns and indents by one check-box width under the
    // inherited options.
    extraPanel.add(wrapWithLabel(resolveParamsBox),
                   "newline 0, spanx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    return extraPanel;
  }

  @Override
  protected void build() {
    super.build();
    resolveParamsBox.setSelected(getProbe().getCaptureParameters());
  }

  @Override
  public void commit() {
    super.commit();

    PreparedStatementConfig probe = getProbe();
    ProbeSetPanel panel = getParentPanel();
    // The change is reported before the setter runs, so the comparison still sees the stored
    // value.
    panel.checkBooleanChanged(resolveParamsBox.isSelected(), probe.getCaptureParameters());
    probe.setCaptureParameters(resolveParamsBox.isSelected());
  }

  private PreparedStatementConfig getProbe() {
    return (PreparedStatementConfig)((ProbeConfig)getConfig()).getProbeDefinition();
  }

}
