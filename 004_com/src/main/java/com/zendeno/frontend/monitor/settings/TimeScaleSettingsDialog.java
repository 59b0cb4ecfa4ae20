/*
 * Non-resizable dialog with one button group that chooses a TimeScale for the session's
 * TimeScaleConfig. updateControls selects the stored value, and applyChanges stores the selection
 * and always returns true, so OK always closes. The config is fetched from the session on each
 * call and is also returned as the dialog's ComparisonConfig.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumButtonGroup;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.TimeScaleConfig;
import com.zendeno.backend.settings.types.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class TimeScaleSettingsDialog extends AbstractSettingsDialog<MainWindow> {

  private EnumButtonGroup<TimeScale> timeScaleSelector;

  public TimeScaleSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);

    setResizableDialog(false);
    initDialog();
  }

  public TimeScaleConfig getTimeScaleSettings() {
    return getSession().getTimeScaleConfig();
  }

  @Override
  protected void updateControls() {
    timeScaleSelector.setSelectedValue(getTimeScaleSettings().getTimeScale());
  }

  @Override
  protected boolean applyChanges() {
    getTimeScaleSettings().setTimeScale(timeScaleSelector.getSelectedValue());
    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // Created in createComponents because both setupContent and updateControls use this selector.
    timeScaleSelector = new EnumButtonGroup<TimeScale>(TimeScale.values());
  }

  @Override
  protected void setupContent() {
    super.setupContent();

    getContentPanel().add(ComponentFactory.createTitledGroup(FrontendMessages.getMessage("time.scale.title"), timeScaleSelector), "growx");
  }

  @Override
  public ComparisonConfig getSettings() {
    return getTimeScaleSettings();
  }

}
