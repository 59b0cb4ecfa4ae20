/*
 * Adds RMI options to the RMI probe settings: separate recording of client and server calls, and
 * splitting of calls in the call tree by IP address or by IP address and port. The probe stores
 * splitting as one integer, where 0 means off and the SplitMode codes pick the mode. build turns
 * that integer into a check box and a radio selection, and commit turns them back.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.hooks.RmiSettings;
import com.zendeno.session.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * An options panel for RMI probe options.
 */
public class RmiOptionsPanel extends ProbeSettingsPanel {

  private JCheckBox recordClientBox;
  private JCheckBox recordServerBox;
  private JCheckBox splitBox;
  private RadioButtonGroup splitModeGroup;

  public RmiOptionsPanel(ProbeType probeType, ProbeTablePanel tableModel) {
    super(probeType, tableModel);
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    recordClientBox = (JCheckBox)addComponent(new JCheckBox("Record RMI client calls"));
    recordServerBox = (JCheckBox)addComponent(new JCheckBox("Record RMI server calls"));
    splitBox = (JCheckBox)addComponent(new JCheckBox("Call splitting in the call tree:"));
    splitModeGroup = new RadioButtonGroup(SplitMode.values());
    for (JRadioButton button : (Collection<JRadioButton>)splitModeGroup.getButtons()) {
      addComponent(button);
    }
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel extraPanel = (JPanel)super.createExtraComponent();
    extraPanel.add(wrapWithLabel(recordClientBox), "newline 0, spanx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    extraPanel.add(wrapWithLabel(recordServerBox), "newline 0, spanx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    // The split box is enabled only while server calls are recorded, and each radio button only
    // while the split box is checked.
    extraPanel.add(wrapWithServerBox(splitBox), "newline 0, gapleft " + 2 * SwingUtils.CHECK_BOX_WIDTH);
    extraPanel.add(wrapWithSplitBox(splitModeGroup.getButton(SplitMode.IP)));
    extraPanel.add(wrapWithSplitBox(splitModeGroup.getButton(SplitMode.IP_AND_PORT)), "newline, skip");
    return extraPanel;
  }

  private JComponent wrapWithServerBox(JComponent component1) {
    return SwingUtils.bindEnabledState(component1, recordServerBox);
  }

  private JComponent wrapWithSplitBox(JComponent component1) {
    return SwingUtils.bindEnabledState(component1, splitBox);
  }

  @Override
  protected void build() {
    super.build();
    RmiSettings probe = getProbe();
    recordClientBox.setSelected(probe.isRecordClient());
    recordServerBox.setSelected(probe.isRecordServer());
    // A stored code with no matching mode, such as 0, leaves splitting unchecked.
    SplitMode splitMode = SplitMode.fromValue(probe.getSplitMode());
    splitBox.setSelected(splitMode != null);
    // IP is preselected when splitting is off, so a radio button is chosen if the box is later
    // checked; for example, a stored 2 checks the box and selects IP_AND_PORT.
    splitModeGroup.select(splitMode != null ? splitMode : SplitMode.IP);
  }

  @Override
  public void commit() {
    super.commit();

    RmiSettings probe = getProbe();
    getParentPanel().checkBooleanChanged(recordClientBox.isSelected(), probe.isRecordClient());
    getParentPanel().checkBooleanChanged(recordServerBox.isSelected(), probe.isRecordServer());
    probe.setRecordClient(recordClientBox.isSelected());
    probe.setRecordServer(recordServerBox.isSelected());
    // Unchecked splitting is stored as 0, which fromValue maps back to null on the next build;
    // checked splitting stores 1 for IP or 2 for IP and port.
    if (splitBox.isSelected()) {
      probe.setSplitMode(((SplitMode)splitModeGroup.getSelected()).getValue());
    } else {
      probe.setSplitMode(0);
    }
  }

  private RmiSettings getProbe() {
    return (RmiSettings)((ProbeConfig)getConfig()).getProbeDefinition();
  }
}
