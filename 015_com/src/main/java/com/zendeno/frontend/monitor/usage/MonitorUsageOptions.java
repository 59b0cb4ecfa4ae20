/*
 * Options panel where the user picks how monitor usage statistics are grouped, with one radio
 * button per MonitorType. setupComponents builds and labels the buttons, createContent stacks them
 * in a single MigLayout column, and getGrouping and setGrouping read and set the chosen value. No
 * entry is preselected.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.comm.SessionType;
import com.zendeno.core.comm.message.MonitorType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.common.statistics.OptionsPanelBase;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class MonitorUsageOptions extends OptionsPanelBase {
  /**
   * Returned as the initial selection, meaning no entry is preselected.
   */
  private static final int NO_SELECTION = -1;
  private static final int DEFAULT_WIDTH = 350;
  
  private SegmentedSelector<MonitorType> groupingButtons;
  
  public MonitorUsageOptions(FrontendContext frontend) {
    super(frontend, "Monitor Usage Statistics Options");
  }
  
  public MonitorType getGrouping() {
    // groupingButtons is only assigned in setupComponents, so this and setGrouping need that
    // method to have run.
    return groupingButtons.getSelected();
  }
  
  public void setGrouping(MonitorType grouping) {
    groupingButtons.setSelected(grouping);
  }

  @Override
  protected int getInitialSelection() {
    return NO_SELECTION;
  }
  
  @Override
  protected int getDefaultWidth() {
    return DEFAULT_WIDTH;
  }
  
  @Override
  protected void setupComponents() {
    super.setupComponents();
    
    // One radio button per MonitorType value, in enum order.
    groupingButtons = new SegmentedSelector<MonitorType>(MonitorType.values());
    for (JRadioButton button : groupingButtons.getButtons()) {
      labelButton(button);
    }
  }
  
  private void labelButton(JRadioButton button) {
    String text;
    // In JFR sessions the monitors button is labeled "Monitor addresses". Every other button keeps
    // its own text. All labels are trimmed, decapitalized and prefixed with "Group by ".
    if (getContext().getSession().getSessionType() == SessionType.JFR && groupingButtons.getValue(button) == MonitorType.MONITORS) {
      text = "Monitor addresses";
    }
    else {
      text = button.getText();
    }
    button.setText("Group by " + StringUtils.decapitalize(text.trim()));
  }
    
  @Override
  protected JComponent createContent() {
    JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[]"));
    groupingButtons.addTo(content);
    return content;
  }

  @Override
  protected String getDescriptionText() {
    return "Select the desired monitor usage statistics:";
  }
}
