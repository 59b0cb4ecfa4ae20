/*
 * Toolbar for a GraphModeChart that adds the chart's graph type menu, with a ButtonGroup of its
 * own, at medium priority after the base toolbar items.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.chart.ChartToolbarBase;
import com.zendeno.frontend.chart.PopupChartPanel;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;

public class GraphTypeToolbar extends ChartToolbarBase
{
   private ButtonGroup buttonGroup;

   public GraphTypeToolbar(GraphModeChart<?, ?> chart) {
      super(chart, false);
      init();
   }

   protected GraphModeChart<?, ?> getGraphTypeChart() {
      return (GraphModeChart<?, ?>) super.getChart();
   }

   @Override
   protected void buildToolbar(MenuBuilder builder) {
      super.buildToolbar(builder);

      buttonGroup = new ButtonGroup();

      JMenu graphTypeMenu = getGraphTypeChart().createGraphTypeMenu(buttonGroup);
      builder.addItem(graphTypeMenu, MenuBuilder.PRIORITY_MEDIUM);
      builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
   }

   /**
    * Returns the same chart as getGraphTypeChart, typed as GraphModeChart.
    */
   @Override
   protected PopupChartPanel getChart() {
      return getGraphTypeChart();
   }
}
