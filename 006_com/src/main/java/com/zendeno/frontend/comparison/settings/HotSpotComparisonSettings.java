package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.settings.MonitorTarget;
import com.zendeno.session.settings.comparison.ComparisonModel;
import com.zendeno.session.settings.comparison.TimeDifferenceModel;

/**
 * Settings dialog for the probe hot spot comparison; the time scale and shared options come from
 * the base classes, and all values are read from and written to the hot spot model in the config
 * store.
 */
public class HotSpotComparisonSettings extends TimeDifferenceSettings
{
  private static final String SETTINGS_KEY = "zendeno.comparisons.probes.hotspots.settings";

  public HotSpotComparisonSettings(SnapshotComparisonFrame owner)
  {
    super(owner);
  }

  @Override
  public String getSettingsKey()
  {
    return SETTINGS_KEY;
  }

  @Override
  public TimeDifferenceModel getTimeDifferenceModel()
  {
    return ConfigStore.getInstance().getExtraStore().getHotSpotModel();
  }

  @Override
  protected String getWindowTitle()
  {
    return "Probe Hot Spot Comparison View Settings";
  }

  @Override
  public ComparisonModel getModel()
  {
    // The time difference model doubles as the comparison model and the monitor target, so all
    // three getters return the same object.
    return getTimeDifferenceModel();
  }

  @Override
  public MonitorTarget getMonitorTarget()
  {
    return getTimeDifferenceModel();
  }
}
