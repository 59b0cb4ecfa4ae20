/*
 * Edits RMI probe settings: recording of client and server calls, call splitting, and a radio
 * group that picks the RmiSplitType. Enabled states form a chain. The call splitting box follows
 * the server calls box, and each split type button follows the call splitting box. ensureBuilt
 * copies the probe's RmiSettings into the widgets, and commit reports every change before writing
 * all values back.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.settings.rmi.RmiSettings;
import com.zendeno.agent.probe.settings.rmi.RmiSplitType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RmiSettingsPanel extends ProbePanel {
  private JCheckBox rmiClientCallsCheckBox;
  private JCheckBox rmiServerCallsCheckBox;
  private JCheckBox callSplittingCheckBox;
  private EnumRadioButtonGroup<RmiSplitType> ipPortModeSelector;

  public RmiSettingsPanel(Probe2 probe, ProbeTableView probesTable) {
    super(probe, probesTable);
  }

  @Override
  protected void initRenderer() {
    super.initRenderer();

    rmiClientCallsCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("record.rmi.client.calls.checkbox")));
    rmiServerCallsCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("record.rmi.server.calls.checkbox")));
    callSplittingCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("call.splitting.in.call.tree.checkbox")));

    // One radio button for each RmiSplitType constant.
    ipPortModeSelector = new EnumRadioButtonGroup(RmiSplitType.values()) {
      protected String getDescription(RmiSplitType mode) {
        // Only IP_AND_PORT has a description; every other type returns null, which getTooltip
        // passes on as its tooltip.
        if (mode == RmiSplitType.IP_AND_PORT) {
          return FrontendMessages.getHtml("rmi.probe.ip.and.port.description",
                                       "Use this option if you have multiple clients on a " +
                                       "single remote machine and you want to separately " +
                                       "see those calls in the call tree.");
        } else {
          return null;
        }
      }

      // Each radio button shows the description of its split type
      @Override
      protected String getTooltip(Enum e) {
        return getDescription((RmiSplitType)e);
      }
    };
    // The decorator sends each button through bindToSplitCalls, tying its enabled state to the
    // call splitting box.
    ipPortModeSelector.setButtonDecorator(this::bindToSplitCalls);

    // Each button is registered the same way as the checkboxes.
    for (JRadioButton button : ipPortModeSelector.getButtons()) {
      registerComponent(button);
    }
  }

  @Override
  protected JComponent createPanel() {
    JPanel pnl = (JPanel) super.createPanel();

    String activeConstraints = "newline, spanx, gapleft " + ThemeColors.INDENT;
    pnl.add(bindEnabledState(rmiClientCallsCheckBox), activeConstraints);
    pnl.add(bindEnabledState(rmiServerCallsCheckBox), activeConstraints);
    // The call splitting box sits on its own row at twice the indent. It is bound to the server
    // calls box instead of going through bindEnabledState.
    pnl.add(bindToServerCalls(callSplittingCheckBox), "newline, gapleft " + 2 * ThemeColors.INDENT);

    // Adds the split type buttons to the same panel, starting on a new row below the splitting
    // box.
    ipPortModeSelector.addToPanel(pnl, null, "newline, skip|");

    return pnl;
  }

  /**
   * Binds the component's enabled state to rmiServerCallsCheckBox and returns bindEnabled's
   * result, so it can be used inline in pnl.add.
   */
  private <C extends JComponent> C bindToServerCalls(C component) {
    return SwingLafUtils.bindEnabled(component, rmiServerCallsCheckBox);
  }

  /**
   * Works like bindToServerCalls but binds to callSplittingCheckBox; it serves as the radio button
   * decorator.
   */
  private <C extends JComponent> C bindToSplitCalls(C component) {
    return SwingLafUtils.bindEnabled(component, callSplittingCheckBox);
  }

  @Override
  protected void ensureBuilt() {
    super.ensureBuilt();
    RmiSettings rmiSettings = getSettings();

    rmiClientCallsCheckBox.setSelected(rmiSettings.isRecordClientCalls());
    rmiServerCallsCheckBox.setSelected(rmiSettings.isRecordServerCalls());
    callSplittingCheckBox.setSelected(rmiSettings.isCallSplitting());
    ipPortModeSelector.setSelectedValue(rmiSettings.getSplitType());
  }

  @Override
  public void commit() {
    super.commit();
    RmiSettings rmiSettings = getSettings();

    // All four changes are recorded before any setter runs, because each recordChange reads the
    // value still held by rmiSettings. The enum split type is passed the same way as the booleans.
    getSettingsModel().recordChange(rmiClientCallsCheckBox.isSelected(), rmiSettings.isRecordClientCalls());
    getSettingsModel().recordChange(rmiServerCallsCheckBox.isSelected(), rmiSettings.isRecordServerCalls());
    getSettingsModel().recordChange(callSplittingCheckBox.isSelected(), rmiSettings.isCallSplitting());
    getSettingsModel().recordChange(ipPortModeSelector.getSelectedValue(), rmiSettings.getSplitType());

    rmiSettings.setRecordClientCalls(rmiClientCallsCheckBox.isSelected());
    rmiSettings.setRecordServerCalls(rmiServerCallsCheckBox.isSelected());
    rmiSettings.setCallSplitting(callSplittingCheckBox.isSelected());
    rmiSettings.setSplitType(ipPortModeSelector.getSelectedValue());
  }

  private RmiSettings getSettings() {
    return (RmiSettings) getProbe().getProbeSettings();
  }
}
