/*
 * Overview settings panel for charts that adds a vertical-axis grid lines selector and builds the
 * panel title from getChartName. Subclasses supply the chart settings object, which also becomes
 * the overview settings by default. Grid lines are loaded after the inherited values and saved
 * before the inherited save, whose result is returned.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.util.StringUtils;
import com.zendeno.config.views.ChartViewSettings;
import com.zendeno.config.views.OverviewSettings;
import com.zendeno.settings.option.TickMarks;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JPanel;

public abstract class AbstractChartSettings<F extends FrontendContext> extends AbstractOverviewSettings<F> {
   private SegmentedSelector<TickMarks> gridLines;

   protected AbstractChartSettings(F frontend) {
      super(frontend);
   }

   protected abstract ChartViewSettings getChartSettings();

   @Override
   protected void loadSettings() {
      super.loadSettings();
      this.gridLines.setSelectedValue(this.getChartSettings().getGridLines());
   }

   @Override
   protected boolean saveSettings() {
      this.getChartSettings().setGridLines(this.gridLines.getSelectedValue());
      return super.saveSettings();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.gridLines = new SegmentedSelector<>(TickMarks.values());
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      // The title is the chart name passed through capitalizeWords with " View Settings" appended.
      this.setTitle(StringUtils.capitalizeWords(this.getChartName()) + " View Settings");
   }

   protected abstract String getChartName();

   @Override
   protected void addExtraControls(JPanel panel) {
      // Does not call super. Subclasses that add rows call super first, so grid lines stay the
      // first extra control.
      panel.add(HelpText.labeled("Grid Lines for Vertical Axis", this.gridLines));
   }

   @Override
   protected OverviewSettings getViewSettings() {
      return this.getChartSettings();
   }
}
