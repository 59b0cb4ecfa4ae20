/*
 * Builds the objects comparison settings panel, which edits the shared ObjectsComparisonSettings
 * fetched from AppServices: loadControls copies its size scale, measure and differences options
 * into three controls, and saveControls copies them back. The controls are created in
 * createComponents and laid out as one stretched column, so load and save both need
 * createComponents to have run first.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.chart.options.SizeUnit;
import com.zendeno.frontend.comparison.ComparisonWindow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class ObjectsComparisonSettings2 extends LegendModel<ComparisonWindow> {
   private static final String SETTINGS_KEY = "zendeno.comparisons.memory.objects.settings";
   private EnumRadioGroup<SizeUnit> sizeScale;
   private MeasurePanel measurePanel;
   private TitledOptionPanel differencesPanel;

   public ObjectsComparisonSettings2(ComparisonWindow window) {
      super(window);
      this.setLiveUpdate(false);
      this.initComponents();
   }

   public String getSettingsKey() {
      return "zendeno.comparisons.memory.objects.settings";
   }

   public ObjectsComparisonSettings getSettings() {
      // Looked up on every call rather than cached, so load and save act on whatever object the
      // holder returns at that moment.
      return AppServices.getInstance().getSettingsHolder().getObjectsComparisonSettings();
   }

   protected void loadControls() {
      ObjectsComparisonSettings settings = this.getSettings();
      this.sizeScale.selectKey(settings.getSizeScale());
      this.differencesPanel.loadFrom(settings);
      this.measurePanel.loadFrom(settings);
   }

   protected boolean saveControls() {
      ObjectsComparisonSettings settings = this.getSettings();
      settings.setSizeScale(this.sizeScale.getSelectedKey());
      this.differencesPanel.saveTo(settings);
      this.measurePanel.saveTo(settings);
      // Always reports success; no value is validated.
      return true;
   }

   protected void createComponents() {
      super.createComponents();
      // Every SizeUnit constant becomes an option, including AUTOMATIC and MIXED_UNITS.
      this.sizeScale = new EnumRadioGroup<SizeUnit>(SizeUnit.values());
      this.differencesPanel = new TitledOptionPanel("Differences of Primary Measure");
      this.measurePanel = new MeasurePanel();
   }

   protected void buildLayout() {
      super.buildLayout();
      this.setTitle("Objects Comparison View Settings");
      JPanel panel = this.getContentPanel();
      panel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      // fill 2 is GridBagConstraints.HORIZONTAL, so rows stretch across the width.
      c.fill = 2;
      panel.add(this.createRow("Size Scale", this.sizeScale), c);
      ++c.gridy;
      panel.add(this.measurePanel, c);
      ++c.gridy;
      panel.add(this.differencesPanel, c);
      ++c.gridy;
      // The empty panel with fill 1 (BOTH) and weighty 1.0 absorbs spare height, keeping the rows
      // above pinned to the top.
      c.weighty = 1.0;
      c.fill = 1;
      panel.add(new JPanel(), c);
   }

   public ConfigNode getSettingsModel() {
      return this.getSettings();
   }
}
