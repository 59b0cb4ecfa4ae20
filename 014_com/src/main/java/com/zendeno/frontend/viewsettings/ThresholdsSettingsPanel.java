/*
 * Panel inside a settings dialog that edits the blocking and waiting recording thresholds of the
 * session's getLocksView settings through a MonitorThresholdPanel. loadValues fills the panel and
 * clears the changed flag. applyChanges writes both values back and records whether either one
 * differed.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.DialogPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.MonitorHistorySettings;

public class ThresholdsSettingsPanel extends DialogPanel {
  private MonitorThresholdPanel thresholdsPanel;
  private SessionFrame owner;
  private boolean changed;

  public ThresholdsSettingsPanel(NoticeComponent<SessionFrame> parent) {
    super(parent);
    // The owner comes from the parent dialog and is used to reach the session configuration.
    owner = parent.getOwner2();
    createThresholdsPanel();
    layoutComponents();
  }

  private MonitorHistorySettings getSessionThresholds() {
    return owner.getSessionConf().getLocksView();
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }

  public boolean isChanged() {
    return changed;
  }

  protected void loadValues() {
    // Cleared on each load, so the flag only reflects the next applyChanges.
    setChanged(false);
    MonitorHistorySettings sessionSettings = getSessionThresholds();
    thresholdsPanel.setBlockingThreshold(sessionSettings.getBlockingThreshold());
    thresholdsPanel.setWaitingThreshold(sessionSettings.getWaitingThreshold());
  }

  public boolean applyChanges() {
    MonitorHistorySettings sessionSettings = getSessionThresholds();
    // The panel's isSkinEnabled value is used as the blocking threshold.
    int blockingThreshold = thresholdsPanel.isSkinEnabled();
    int waitingThreshold = thresholdsPanel.getWaitingThreshold();
    // True if either value differs. For example, stored 100 and 50 against panel values 100 and 80
    // gives true.
    changed = sessionSettings.getBlockingThreshold() != blockingThreshold ||
      sessionSettings.getWaitingThreshold() != waitingThreshold;
    // Both values are written even when nothing changed.
    sessionSettings.setBlockingThreshold(blockingThreshold);
    sessionSettings.setWaitingThreshold(waitingThreshold);
    // Never rejects input, so the caller's save chain continues.
    return true;
  }

  private void createThresholdsPanel() {
    thresholdsPanel = new MonitorThresholdPanel(this, false);
    SwingLafUtils.setTitledBorder(thresholdsPanel, "Recording Thresholds");
  }

  private void layoutComponents() {
    add(thresholdsPanel, "growx");
  }
}
