/*
 * Configures the allocation call tree comparison view. It adds a view-mode panel with a cumulate
 * toggle and a memory size scale combo above the inherited rows. Both values go to the profile's
 * allocation call tree settings next to the fields the base class handles.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.config.ConfigManager;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.ui.settings.AllocationCalltreeSettings;
import com.sylanex.ui.widgets.EnumComboBox;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MemoryCallTreeSettings extends CallTreeSettings {

   private static final String settingsKey = "zendeno.comparisons.memory.calltree.settings";
   private JCheckBox cumulateCheckBox;
   private EnumComboBox<MemoryUnit> sizeScale;

   public MemoryCallTreeSettings(SnapshotComparisonFrame f) {
      super(f);
   }

   @Override
   protected String getSettingsKey() {
      return settingsKey;
   }

   @Override
   protected String getWindowTitle() {
      return "Allocation Tree Comparison View Settings";
   }

   protected String getDifferencesTitle() {
      return "Size Differences";
   }

   /**
    * Cumulate and scale are written before super.apply runs its change check, and neither is part
    * of that check. Toggling only these leaves isChanged false.
    */
   @Override
   protected boolean apply() {
      AllocationCalltreeSettings settings = getSettings();
      settings.setCumulate(cumulateCheckBox.isSelected());
      settings.setScale(sizeScale.getValue());
      return super.apply();
   }

   /**
    * The subclass controls are set before super.load. Each control reads a separate setting, so
    * the order does not change the result.
    */
   @Override
   protected void load() {
      AllocationCalltreeSettings settings = getSettings();
      cumulateCheckBox.setSelected(settings.isCumulate());
      sizeScale.setValue(getSettings().getScale());
      super.load();
   }

   public AllocationCalltreeSettings getSettings() {
      return ConfigManager.getInstance().getProfileSettings().getAllocationCalltreeSettings();
   }

   protected void initComponents() {
      super.initComponents();
      cumulateCheckBox = new JCheckBox("Cumulate allocations");
      sizeScale = new EnumComboBox<MemoryUnit>(MemoryUnit.values());
   }

   /**
    * Adds two rows and advances gridy after each. With a start at 0, view mode sits at row 0, size
    * scale at 1, and the node description panel lands at 2.
    */
   @Override
   protected void addOptions(JPanel mainPanel, GridBagConstraints gridBagConstraints) {
      mainPanel.add(createViewModePanel(), gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(createComboPanel("Size Scale", sizeScale), gridBagConstraints);
      gridBagConstraints.gridy++;
   }

   private JPanel createViewModePanel() {
      JPanel panel = createTitledPanel("View Mode");
      panel.add(cumulateCheckBox);
      return panel;
   }
}
