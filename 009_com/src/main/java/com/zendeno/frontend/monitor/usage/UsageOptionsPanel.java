/*
 * Dialog for choosing how monitor usage statistics are grouped. setupComponents builds one radio
 * button per MonitorUsageGrouping value and relabels each through the group.by.0.radio message,
 * and createMainPanel stacks those buttons in a column. getSelectedGroup and setSelectedGroup read
 * and write the choice, so they work only once setupComponents has created groupButtons.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.source.FileFormat;
import com.zendeno.core.model.monitor.MonitorUsageGrouping;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.statistics.TargetDialog;
import com.zendeno.frontend.monitors.MonitorMessages;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class UsageOptionsPanel extends TargetDialog {
  /**
   * These constants are handed to the base dialog unchanged through getPreferredHeight and
   * getPreferredWidth.
   */
  private static final int DEFAULT_PREFERRED_HEIGHT = -1;
  private static final int DEFAULT_PREFERRED_WIDTH = -350;

  private RadioButtonGroup<MonitorUsageGrouping> groupButtons;

  public UsageOptionsPanel(FrontendFrame site) {
    super(site, MonitorMessages.getMessage("monitor.usage.statistics.options.title"));
  }

  public MonitorUsageGrouping getSelectedGroup() {
    return groupButtons.getSelectedValue();
  }

  public void setSelectedGroup(MonitorUsageGrouping group) {
    groupButtons.setSelectedValue(group);
  }

  @Override
  protected int getPreferredHeight() {
    return DEFAULT_PREFERRED_HEIGHT;
  }

  @Override
  protected int getPreferredWidth() {
    return DEFAULT_PREFERRED_WIDTH;
  }

  @Override
  protected void setupComponents() {
    super.setupComponents();

    // One radio button per MonitorUsageGrouping constant, in declaration order.
    groupButtons = new RadioButtonGroup<>(MonitorUsageGrouping.values());

    for (JRadioButton button : groupButtons.getButtons()) {
      localizeRadio(button);
    }
  }

  private void localizeRadio(JRadioButton button) {
    String label;

    // For JFR snapshots the MONITORS choice takes the literal text "Monitor addresses" in place of
    // its default button text.
    if (getOwnerFrame().getSnapshotSource().getFormat() == FileFormat.JFR &&
        groupButtons.getValue(button) == MonitorUsageGrouping.MONITORS) {
      label = "Monitor addresses";
    } else {
      label = button.getText();
    }

    // The base text is trimmed and decapitalized before it is put into the message, so "Monitor
    // addresses" enters it as "monitor addresses".
    label = MonitorMessages.getMessage("group.by.0.radio", StringUtils.decapitalize(label.trim()));

    button.setText(label);
  }

  @Override
  protected JComponent createMainPanel() {
    JPanel optionPanel = new JPanel(new MigLayout("insets 0, wrap", "[]"));
    // Reads groupButtons, so setupComponents must already have run.
    groupButtons.addTo(optionPanel);
    return optionPanel;
  }

  @Override
  protected String getHeaderText() {
    return MonitorMessages.getMessage("select.monitor.usage.statistics.label");
  }
}
