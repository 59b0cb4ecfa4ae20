/*
 * Settings dialog for the probe hot spot comparison view. It supplies the abstract model hook of
 * TimeDifferenceSettings with the probe hot spots entry of the config store's extra store, and
 * adds a help key and window title. Each model accessor here reads through that hook.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;

public class HotSpotComparisonSettings extends TimeDifferenceSettings
{
  /**
   * Returned by getHelpKey as the dialog's help key.
   */
  private static final String SETTINGS_KEY = "zendeno.comparisons.probes.hotspots.settings";

  public HotSpotComparisonSettings(SnapshotComparisonFrame owner)
  {
    super(owner);
  }

  @Override
  public String getHelpKey()
  {
    return SETTINGS_KEY;
  }

  @Override
  public HotSpotComparison getTimeDifferenceModel()
  {
    return ConfigStore.getInstance().getExtraStore().getProbeHotSpots();
  }

  @Override
  protected String getWindowTitle()
  {
    return "Probe Hot Spot Comparison View Settings";
  }

  @Override
  public HotSpotComparison getModel()
  {
    return getTimeDifferenceModel();
  }

  @Override
  public ViewBase onShown()
  {
    return getTimeDifferenceModel();
  }
}
