/*
 * Chart settings base for probe-backed views that adds a graph type selector after the grid lines
 * row. One object from getGraphSettings serves as probe, chart and overview settings. The graph
 * type is loaded after the inherited values and saved before them.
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

public abstract class AbstractGraphTypeSettings extends AbstractChartSettings<FrontendContext> {
   private SegmentedSelector<GraphStyle> graphType;

   protected AbstractGraphTypeSettings(FrontendContext frontend) {
      super(frontend);
      // AbstractChartSettings' constructor does not call buildUi, so this class calls it here for
      // its subclasses.
      this.buildUi();
   }

   protected abstract ProbeSettings getGraphSettings();

   @Override
   protected void loadSettings() {
      super.loadSettings();
      this.graphType.setSelectedValue(this.getGraphSettings().getGraphType());
   }

   @Override
   protected boolean saveSettings() {
      // The graph type is written first and the inherited save result is returned, so a false from
      // the inherited chain still leaves the graph type saved.
      this.getGraphSettings().setGraphType(this.graphType.getSelectedValue());
      return super.saveSettings();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.graphType = new SegmentedSelector<>(GraphStyle.values());
   }

   @Override
   protected void addExtraControls(JPanel panel) {
      super.addExtraControls(panel);
      panel.add(HelpText.labeled("Graph Type (where applicable)", this.graphType));
   }

   @Override
   protected ChartViewSettings getChartSettings() {
      return this.getGraphSettings();
   }

   @Override
   protected OverviewSettings getViewSettings() {
      return this.getGraphSettings();
   }
}
