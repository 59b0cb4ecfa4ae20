/*
 * Chart body whose painting, export, legend panel and series order depend on the graph mode of its
 * parent GraphModeChart, read fresh on every call. LINE mode defers to the TelemetryChart
 * behaviour; AREA mode paints through ChartRenderer.paintArea and walks the session's stacked
 * series. The parent also serves as this chart's data feed chart, settings holder and popup chart
 * panel.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.install4j.runtime.beans.LazyColor;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.views.options.DifferentialMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public abstract class DifferentialChart<F extends ActiveViewHolder> extends TelemetryChart<F>
{
   /**
    * The parent must be a GraphModeChart, since getGraphModeChart casts the stored data feed chart
    * back to it.
    */
   protected DifferentialChart(GraphModeChart<F, ?> parent) {
      super(parent);
   }

   public GraphModeChart<F, ?> getGraphModeChart() {
      return (GraphModeChart<F, ?>) super.getDataFeedChart();
   }

   /**
    * Modes other than LINE and AREA paint nothing here.
    */
   @Override
   protected void drawSeries(Graphics2D g, int axisTime1, int axisTime2, List<Runnable> markers) {
      GraphModeChart<F, ?> chart = getGraphModeChart();
      DifferentialMode graphType = chart.getGraphType();
      if (graphType == DifferentialMode.LINE) {
         super.drawSeries(g, axisTime1, axisTime2, markers);
      }
      else if (graphType == DifferentialMode.AREA) {
         ChartRenderer.paintArea(chart.getTelemetry(), axisTime1, axisTime2, this, this, g, markers);
      }
   }

   @Override public void exportData(PrintWriter out, File file) {
      GraphModeChart<F, ?> chart = getGraphModeChart();
      if (chart.getGraphType() == DifferentialMode.LINE) {
         super.exportData(out, file);
      }
      else {
         // Area export writes each stacked series in turn through exportSeries with its name and
         // color.
         for (Iterator<SessionSeries> iterator = chart.getTelemetry().stackedSeriesIterator(false, false); iterator.hasNext();) {
            SessionSeries series = iterator.next();
            exportSeries(series.getName(), series.getColor(), out, file);
         }
      }
   }

   /**
    * In AREA mode the panel gets one label per stacked series; any mode other than LINE or AREA is
    * rejected with a RuntimeException.
    */
   @Override
   protected JPanel createPanel() {
      GraphModeChart<F, ?> chart = getGraphModeChart();
      DifferentialMode graphType = chart.getGraphType();

      if (graphType == DifferentialMode.LINE) {
         return super.createPanel();
      }
      else if (graphType == DifferentialMode.AREA) {
         JPanel panel = createLayoutPanel();
         for (Iterator<SessionSeries> iterator = chart.getTelemetry().stackedSeriesIterator(false, true); iterator.hasNext();) {
            SessionSeries series = iterator.next();
            addSeriesLabel(series, panel);
         }
         return panel;
      }
      else {
         throw new RuntimeException("Invalid differential mode: " + graphType);
      }
   }

   @Override
   protected Iterator<SessionSeries> iterateSeries() {
      GraphModeChart<F, ?> chart = getGraphModeChart();
      if (chart.getGraphType() == DifferentialMode.AREA) {
         return chart.getTelemetry().stackedSeriesIterator(false, true);
      }

      return super.iterateSeries();
   }

   @Override
   protected ColorSwatchIcon applySeriesColors(SessionSeries series) {
      ColorSwatchIcon colorIcon = super.applySeriesColors(series);

      GraphModeChart<F, ?> chart = getGraphModeChart();
      DifferentialMode graphType = chart.getGraphType();
      if (series == chart.getTelemetry().getSummarySeries() && graphType == DifferentialMode.AREA) {
         // in the area chart the summary series shows the colors of all series
         Iterator<SessionSeries> iterator = chart.getTelemetry().stackedSeriesIterator(false, false);
         List<LazyColor> colors = new ArrayList<LazyColor>();
         while (iterator.hasNext()) {
            SessionSeries s = iterator.next();
            colors.add(new LazyColor(s::getColor));
         }

         colorIcon.setColors(colors.toArray(new Color[0]));
      }
      return colorIcon;
   }

   /**
    * getDataFeedChart, getSettingsHolder and getChart all hand back the same parent
    * GraphModeChart.
    */
   @Override
   public DataFeedChart getDataFeedChart() {
      return getGraphModeChart();
   }

   @Override
   public ChartSettingsHolder getSettingsHolder() {
      return getGraphModeChart();
   }

   @Override
   public PopupChartPanel getChart() {
      return getGraphModeChart();
   }
}
