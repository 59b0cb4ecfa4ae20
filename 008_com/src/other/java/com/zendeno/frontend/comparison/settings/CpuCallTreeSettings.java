/*
 * Configures the CPU call tree comparison view. It adds a time unit combo above the inherited rows
 * and stores its value in the profile's CPU call tree settings.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.config.ConfigManager;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.ui.settings.CpuCalltreeSettings;
import com.sylanex.ui.widgets.EnumComboBox;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class CpuCallTreeSettings extends CallTreeSettings {

   private static final String settingsKey = "zendeno.comparisons.cpu.calltree.settings";
   private EnumComboBox<TimeUnit2> timeScale;

   public CpuCallTreeSettings(SnapshotComparisonFrame f) {
      super(f);
   }

   @Override
   protected String getSettingsKey() {
      return settingsKey;
   }

   @Override
   protected String getWindowTitle() {
      return "CPU Call Tree Comparison View Settings";
   }

   protected String getDifferencesTitle() {
      return "Time Differences";
   }

   /**
    * Each call fetches the settings from the ConfigManager singleton's profile, so load and apply
    * both work directly on that shared object.
    */
   public CpuCalltreeSettings getSettings() {
      return ConfigManager.getInstance().getProfileSettings().getCpuCalltreeSettings();
   }

   @Override
   protected void load() {
      super.load();
      timeScale.setValue(getSettings().getScale());
   }

   /**
    * The scale is written before super.apply, and super's change check never looks at it. A
    * scale-only edit therefore leaves isChanged false.
    */
   @Override
   protected boolean apply() {
      getSettings().setScale(timeScale.getValue());
      return super.apply();
   }


   @Override
   protected void initComponents() {
      super.initComponents();
      timeScale = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
   }

   /**
    * Places the time scale combo at the starting gridy and advances it, so the node description
    * panel lands one row below.
    */
   @Override
   protected void addOptions(JPanel mainPanel, GridBagConstraints gridBagConstraints) {
      mainPanel.add(createComboPanel("Time Scale", timeScale), gridBagConstraints);
      gridBagConstraints.gridy++;
   }

}
