/*
 * Binds the time-based hot spot settings dialog to the profile's CPU hot spot settings, under its
 * own settings key and window title.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.config.ConfigManager;
import com.zendeno.ui.settings.TimeScaleSettings;

public class CpuHotSpotSettings extends HotSpotTimeSettings {

   private static final String settingsKey = "zendeno.comparisons.cpu.hotspots.settings";

   public CpuHotSpotSettings(SnapshotComparisonFrame f) {
      super(f);
   }

   @Override
   public String getSettingsKey() {
      return settingsKey;
   }

   /**
    * Returns the CPU hot spot entry from the shared profile, so edits made through this dialog
    * apply to that object.
    */
   public TimeScaleSettings getSettings() {
      return ConfigManager.getInstance().getProfileSettings().getCpuHotspotsSettings();
   }

   protected String getWindowTitle() {
      return "CPU Hot Spot Comparison View Settings";
   }
}
