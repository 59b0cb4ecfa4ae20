/*
 * Configures the objects comparison view without a shared base layout. It holds a size scale
 * combo, an object options panel and a differences panel for the primary measure. load copies the
 * profile's ObjectsComparisonSettings into all three, and apply writes them back in the same
 * order. The constructor fixes the dialog size and then calls init, so the components are assigned
 * in initComponents rather than in field initializers.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.settings.common.DataSource2;
import com.zendeno.frontend.settings.common.DifferencesPanel;
import com.zendeno.frontend.settings.common.ObjectOptionsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.ui.settings.ObjectsComparisonSettings;
import com.sylanex.ui.widgets.EnumComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class MemoryObjectsSettings extends DataSource2<SnapshotComparisonFrame> {

   private static final String settingsKey = "zendeno.comparisons.memory.objects.settings";
   private EnumComboBox<MemoryUnit> sizeScale;
   private ObjectOptionsPanel objectOptions;
   private DifferencesPanel primaryMeasure;


   public MemoryObjectsSettings(SnapshotComparisonFrame f) {
      super(f);
      setDialogResizable(false);
      init();
   }

   @Override
   public String getSettingsKey() {
      return settingsKey;
   }

   /**
    * Fetched anew on each call from the ConfigManager singleton, so load and apply act on the live
    * profile object.
    */
   public ObjectsComparisonSettings getSettings() {
      return ConfigManager.getInstance().getProfileSettings().getObjectsComparisonSettings();
   }

   @Override
   protected void load() {
      ObjectsComparisonSettings settings = getSettings();
      sizeScale.setValue(settings.getScale());
      primaryMeasure.load(settings);
      objectOptions.load(settings);
   }

   /**
    * Always returns true, because none of these controls can reject input.
    */
   @Override
   protected boolean apply() {
      ObjectsComparisonSettings settings = getSettings();
      settings.setScale(sizeScale.getValue());
      primaryMeasure.apply(settings);
      objectOptions.apply(settings);
      return true;
   }

   @Override
   protected void initComponents() {
      super.initComponents();
      sizeScale = new EnumComboBox<MemoryUnit>(MemoryUnit.values());
      primaryMeasure = new DifferencesPanel("Differences of Primary Measure");
      objectOptions = new ObjectOptionsPanel();
   }

   /**
    * Rows from the top: size scale at 0, object options at 1, primary measure differences at 2,
    * filler at 3. The filler's weighty of 1 keeps the first three packed at the top.
    */
   @Override
   protected void buildLayout() {
      super.buildLayout();
      setTitle("Objects Comparison View Settings");
      JPanel mainPanel = getContentPanel();
      mainPanel.setLayout(new GridBagLayout());
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.weightx = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      mainPanel.add(createComboPanel("Size Scale", sizeScale), gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(objectOptions, gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(primaryMeasure, gridBagConstraints);
      gridBagConstraints.gridy++;
      gridBagConstraints.weighty = 1;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      mainPanel.add(new JPanel(), gridBagConstraints);

   }
}
