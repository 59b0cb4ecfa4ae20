/*
 * Binds the time-based hot spot dialog to the profile's probe hot spot settings, under its own key
 * and window title.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.config.ConfigManager;
import com.zendeno.ui.settings.TimeScaleSettings;

public class ProbeHotSpotSettings extends HotSpotTimeSettings {

   private static final String settingsKey = "zendeno.comparisons.probes.hotspots.settings";

   public ProbeHotSpotSettings(SnapshotComparisonFrame f) {
      super(f);
   }

   @Override
   public String getSettingsKey() {
      return settingsKey;
   }

   /**
    * Returns the shared probe hot spot entry, so apply writes straight into the profile.
    */
   public TimeScaleSettings getSettings() {
      return ConfigManager.getInstance().getProfileSettings().getProbeHotspotsSettings();
   }

   @Override
   protected String getWindowTitle() {
      return "Probe Hot Spot Comparison View Settings";
   }
}
