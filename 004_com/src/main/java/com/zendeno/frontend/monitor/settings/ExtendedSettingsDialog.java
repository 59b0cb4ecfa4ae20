/*
 * Time scale dialog extended with a ThresholdSettings panel placed below the time scale group. The
 * panel is refreshed together with the other controls, and its validity gates OK. On each opening
 * the panel is hidden for JFR snapshots and its changed flag is cleared; isRecordingEnabled and
 * setRecordingEnabled read and write that flag.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.frontend.MainWindow;

import javax.swing.BorderFactory;

public class ExtendedSettingsDialog extends TimeScaleSettingsDialog {

  private ThresholdSettings settingsPanel;

  public ExtendedSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);
  }

  @Override
  protected void updateControls() {
    super.updateControls();

    settingsPanel.refresh();
  }

  @Override
  protected boolean applyChanges() {
    // The && short-circuits: the time scale is stored first, and panel validity is checked only if
    // that succeeds. So invalid panel input keeps the dialog open, but the time scale has already
    // been written.
    return super.applyChanges() && settingsPanel.isInputValid();
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    settingsPanel = new ThresholdSettings(this);
    settingsPanel.setBorder(BorderFactory.createEmptyBorder());
  }

  @Override
  protected void setupContent() {
    super.setupContent();

    getContentPanel().add(settingsPanel, "growx");
  }

  public boolean isRecordingEnabled() {
    return settingsPanel.isChanged();
  }

  public void setRecordingEnabled(boolean enabled) {
    settingsPanel.setChanged(enabled);
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      settingsPanel.setVisible(getFrontend().getSession().getFormat() != SnapshotFormat.JFR);
      settingsPanel.setChanged(false);
    }

    super.setVisible(visible);
  }

}
