/*
 * Configures the allocation hot spot comparison view. It supplies a memory size scale combo as the
 * first row of the shared hot spot layout and stores its value in the profile's allocation hot
 * spot settings.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.config.ConfigManager;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.ui.settings.AllocationHotspotsSettings;
import com.sylanex.ui.widgets.EnumComboBox;

import javax.swing.JPanel;

public class MemoryHotSpotSettings extends HotSpotSettings {

   private static final String settingsKey = "zendeno.comparisons.memory.hotspots.settings";
   private EnumComboBox<MemoryUnit> sizeScale;

   public MemoryHotSpotSettings(SnapshotComparisonFrame f) {
      super(f);
   }

   @Override
   public String getSettingsKey() {
      return settingsKey;
   }

   public AllocationHotspotsSettings getSettings() {
      return ConfigManager.getInstance().getProfileSettings().getAllocationHotspotsSettings();
   }

   protected String getDifferencesTitle() {
      return "Size Differences";
   }

   protected String getWindowTitle() {
      return "Allocation Hot Spot Comparison View Settings";
   }

   @Override
   protected void load() {
      super.load();
      sizeScale.setValue(getSettings().getScale());
   }

   /**
    * The scale goes to the same settings object that super.apply then fills with the signature and
    * difference options.
    */
   @Override
   protected boolean apply() {
      getSettings().setScale(sizeScale.getValue());
      return super.apply();
   }

   @Override
   protected void initComponents() {
      super.initComponents();
      sizeScale = new EnumComboBox<MemoryUnit>(MemoryUnit.values());
   }

   /**
    * Read during the base buildLayout, so sizeScale must already have been created by
    * initComponents.
    */
   protected JPanel createScalePanel() {
      return createComboPanel("Size Scale", sizeScale);
   }
}
