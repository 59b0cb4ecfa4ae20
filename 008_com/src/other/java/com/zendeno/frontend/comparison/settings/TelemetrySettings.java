/*
 * Configures the telemetry comparison view on top of a session-aware comparison dialog. It adds a
 * combo for the marker symbol drawn at snapshot points, which is loaded from and stored into the
 * profile's TelemetryData. Its constructor takes a SnapshotSession and passes it to the base, then
 * calls init itself.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.core.statistics2.SnapshotSession;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.settings.common.ComparisonSettingsDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.ui.TelemetryData;
import com.zendeno.chart.options.NodeMarker;
import com.sylanex.ui.widgets.EnumComboBox;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class TelemetrySettings extends ComparisonSettingsDialog<SnapshotComparisonFrame> {

   private static final String settingsKey = "zendeno.comparisons.telemetry.settings";
   private EnumComboBox<NodeMarker> symbolScale;

   public TelemetrySettings(SnapshotComparisonFrame f, SnapshotSession session) {
      super(f, session);
      init();
   }

   @Override
   public String getSettingsKey() {
      return settingsKey;
   }

   @Override
   protected void load() {
      super.load();
      symbolScale.setValue(getTelemetrySettings().getSymbolShape());
   }

   /**
    * The symbol is stored before the inherited apply runs. The return value is whatever the base
    * decides.
    */
   @Override
   protected boolean apply() {
      getTelemetrySettings().setSymbolShape(symbolScale.getValue());
      return super.apply();
   }

   @Override
   protected TelemetryData getTelemetrySettings() {
      return ConfigManager.getInstance().getProfileSettings().getTelemetryData();
   }

   @Override
   protected String getDisplayName() {
      return "Telemetry comparison";
   }

   @Override
   protected boolean isSymbolSupported() {
      return true;
   }

   protected void initComponents() {
      super.initComponents();
      symbolScale = new EnumComboBox<NodeMarker>(NodeMarker.values());
   }

   /**
    * Unlike the call tree overrides, gridy is advanced before adding. The symbol combo therefore
    * goes one row below wherever the inherited addOptions left gridy.
    */
   @Override
   protected void addOptions(JPanel mainPanel, GridBagConstraints gridBagConstraints) {
      super.addOptions(mainPanel, gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(createComboPanel("Symbol for Snapshot Points", symbolScale), gridBagConstraints);
   }
}
