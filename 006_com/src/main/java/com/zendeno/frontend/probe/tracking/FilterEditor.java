/*
 * Edits the blocking and waiting thresholds of a start-monitor-recording action through one
 * threshold panel. initCellRenderer creates the panel, and build fills it from the action after
 * the superclass has built. commit writes both values back after the superclass commits, and
 * createExtraComponent places the panel in a single growing column.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.StartMonitorRecordingAction;
import com.zendeno.frontend.viewsettings.RecordingThresholdPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FilterEditor extends ActionPanel {
    
  private RecordingThresholdPanel filterPanel;

  public FilterEditor(ActionEditor editor) {
    super(editor);
  }
  
  @Override
  protected void build() {
    super.build();
    StartMonitorRecordingAction sf = getFilter();
    filterPanel.setBlockingThreshold(sf.getBlockingThreshold());
    filterPanel.setWaitingThreshold(sf.getWaitingThreshold());
  }

  @Override
  public void commit() {
    super.commit();
    StartMonitorRecordingAction sf = getFilter();
    sf.setBlockingThreshold(filterPanel.getBlockingThreshold());
    sf.setWaitingThreshold(filterPanel.getWaitingThreshold());
  }
  
  private StartMonitorRecordingAction getFilter() {
    return (StartMonitorRecordingAction)getAction();
  }
  
  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    filterPanel = new RecordingThresholdPanel(this, true);
  }
  
  @Override
  protected JComponent createExtraComponent() {
    // Zero insets add no border space, and the single growing column lets the threshold panel fill
    // the width.
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
    register(panel);
    panel.add(filterPanel, "growx");
    return panel;
  }

}
