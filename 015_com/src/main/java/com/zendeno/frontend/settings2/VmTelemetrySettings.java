/*
 * Chart settings panel for the session's VM telemetry settings, which serve as chart, overview and
 * probe settings at once. It adds a preferred graph type selector after the inherited grid lines
 * control. Loading fills the inherited controls before the graph type, while saving writes the
 * graph type first and then returns the inherited save result.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.views.ChartViewSettings;
import com.zendeno.config.views.OverviewSettings;
import com.zendeno.config.views.ProbeSettings;
import com.zendeno.settings.option.GraphStyle;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JPanel;

public class VmTelemetrySettings extends AbstractFrameSettings<FrontendContext> {
   private SegmentedSelector<GraphStyle> telemetryGraphType;

   public VmTelemetrySettings(FrontendContext frontend) {
      super(frontend);
      this.buildUi();
   }

   /**
    * Looked up from the session on each call; both settings getters route through it, so every
    * control works on this one object.
    */
   protected ProbeSettings getTelemetrySettings() {
      return this.getSessionSettings().getVmTelemetries();
   }

   @Override
   protected String getChartName() {
      return "VM telemetry";
   }

   @Override
   protected void loadSettings() {
      super.loadSettings();
      this.telemetryGraphType.setSelectedValue(this.getTelemetrySettings().getGraphType());
   }

   @Override
   protected boolean saveSettings() {
      this.getTelemetrySettings().setGraphType(this.telemetryGraphType.getSelectedValue());
      return super.saveSettings();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.telemetryGraphType = new SegmentedSelector<>(GraphStyle.values());
   }

   @Override
   protected void addExtraControls(JPanel panel) {
      // Calling super first keeps the grid lines row above the graph type row.
      super.addExtraControls(panel);
      panel.add(HelpText.labeled("Preferred Graph Type", this.telemetryGraphType));
   }

   @Override
   protected ChartViewSettings getChartSettings() {
      return this.getTelemetrySettings();
   }

   @Override
   protected OverviewSettings getViewSettings() {
      return this.getTelemetrySettings();
   }
}
