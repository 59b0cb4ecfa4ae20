/*
 * Draws the timeline chart for the selected probe's rows. The chart's event series come from the
 * probe's event metadata: one series per event name, using its stored color or a palette color.
 * Slot 0 holds a no-series placeholder, so raw chart indexes are shifted when they are mapped to
 * series. The probe selection is read through the view's owner on every call, so the title, the
 * untimed flag and the series metadata follow the host's current selection.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.core.events.EventSeries;
import com.zendeno.core.model.ColorPalette;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.core.model.ViewItem;
import com.zendeno.frontend.views.probes.ProbeSelection;
import com.zendeno.frontend.views.probes.events.EventSeriesImpl;
import com.zendeno.frontend.views.toolbar.timeline.TimeLineChartBase;

import java.awt.Color;

public class ProbeTimeLineGraph extends TimeLineChartBase<ProbeRow> {
   private ProbeTimeLineView view;
   private EventSeries[] series;

   public ProbeTimeLineGraph(ProbeTimeLineView view) {
      super(view);
      this.view = view;
      // init runs only after the view field is set, so overrides such as initSeries that reach
      // getProbeSelection see a non-null view.
      this.init();
   }

   @Override
   protected void initSeries() {
      super.initSeries();
      ProbeMetaData2 metaData = this.getProbeSelection().getMetaData();
      String[] ss = metaData.getEventMetaData().getNames();
      int[] is = metaData.getEventMetaData().getColors();
      // The array is one longer than the names, with the placeholder at 0, so name i lands at i +
      // 1. For example, three names give a length of 4.
      this.series = new EventSeries[ss.length + 1];
      this.series[0] = EventSeriesImpl.NO_SERIES;

      for (int i = 0; i < ss.length; i++) {
         Color color;
         // The color array may be shorter than the names. With 2 colors and 3 names, the third
         // name uses ColorPalette.colorAt(2).
         if (is.length > i) {
            color = new Color(is[i]);
         } else {
            color = ColorPalette.colorAt(i);
         }

         this.series[i + 1] = new EventSeriesImpl(ss[i], color, i + 1);
      }
   }

   @Override
   protected String getTitle() {
      return this.getProbeSelection().getDescription();
   }

   @Override
   protected EventSeries[] getSeries() {
      return this.series;
   }

   @Override
   protected EventSeries[] getLegendSeries() {
      return this.series;
   }

   @Override
   protected EventSeries getSeriesAt(int i) {
      // Indexes below 10 mean no series. From 10 up they are offset, so 10 maps to series[1], the
      // first named series, and i must stay below 10 plus the name count.
      return i < 10 ? EventSeriesImpl.NO_SERIES : this.series[i - 10 + 1];
   }

   @Override
   protected EventSeries getDefaultSeries() {
      return EventSeriesImpl.NO_SERIES;
   }

   private ProbeSelection getProbeSelection() {
      return this.view.getOwner().getSelection();
   }

   @Override
   public int getLineCount() {
      return this.getRowModel().getSettings().getLineCount();
   }

   @Override
   public String getLabel(ViewItem object) {
      // Only the display text is escaped, so it cannot be read as markup, while the appended grey
      // ID suffix stays styled markup.
      return StyledLabelUtil.escape(object.getDisplayText())
         + " {[ID "
         + ((ProbeRow)object).getEntry().getId()
         + "]:f:(128,128,128)}";
   }

   @Override
   protected boolean isUntimed() {
      return this.getProbeSelection().getMetaData().isUntimed();
   }

   @Override
   protected int getSeriesIndent(EventSeries series) {
      // Named series are indented by 3, and the placeholder stays flush.
      return series != EventSeriesImpl.NO_SERIES ? 3 : 0;
   }
}
