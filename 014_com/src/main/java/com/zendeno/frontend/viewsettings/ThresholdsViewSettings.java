/*
 * Time-scale dialog for the locks view, with an embedded thresholds panel. getConf and getSettings
 * return the same getLocksView object. Loading and saving chain the inherited time-scale step with
 * the thresholds panel. isThresholdsChanged lets callers learn after saving whether either
 * threshold moved.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.MonitorHistorySettings;
import com.zendeno.view.TimeScaleSettings;
import com.zendeno.view.ViewSettingsBase;

import javax.swing.BorderFactory;

public class ThresholdsViewSettings extends AbstractTimeScaleViewSettings {
  private ThresholdsSettingsPanel thresholdsPanel;

  public ThresholdsViewSettings(SessionFrame frame) {
    super(frame);
  }

  public MonitorHistorySettings getSessionSettings() {
    return getOwner2().getSessionConf().getLocksView();
  }

  protected void loadFromConfig() {
    super.loadFromConfig();
    thresholdsPanel.loadValues();
  }

  protected boolean saveToConfig() {
    // The && short-circuits: thresholds are applied only if the time-scale save succeeds.
    return super.saveToConfig() && thresholdsPanel.applyChanges();
  }


  protected void createButtons() {
    super.createButtons();
    // Created here with this dialog as parent. The empty border replaces any outer border.
    thresholdsPanel = new ThresholdsSettingsPanel(this);
    thresholdsPanel.setBorder(BorderFactory.createEmptyBorder());
  }

  protected void buildLayout() {
    super.buildLayout();
    getMainPanel().add(thresholdsPanel, "growx");
  }

  public boolean isThresholdsChanged() {
    return thresholdsPanel.isChanged();
  }

  public void setThresholdsChanged(boolean thresholdsChanged) {
    thresholdsPanel.setChanged(thresholdsChanged);
  }

  public void setVisible(boolean b) {
    if (b)
      thresholdsPanel.setChanged(false); // reset
    super.setVisible(b);
  }

  /**
   * The locks-view settings also act as the TimeScaleSettings that the base class edits.
   */
  public TimeScaleSettings getConf() {
    return getSessionSettings();
  }

  public ViewSettingsBase getSettings() {
    return getSessionSettings();
  }
}
