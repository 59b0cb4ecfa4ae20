/*
 * Chart and hover model for a probe time line. It builds its colored series from the event names
 * and colors in the probe definition. It answers series lookups, row labels, the time origin and
 * untimed mode from the owning view's probe context.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.core.calltree.LabeledColor;
import com.zendeno.core.model.ColorPalette;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.core.model.TimeLineRow;
import com.zendeno.frontend.views.common.timeline.AbstractHoverHandler;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.views.probes.shared.LabeledColorEntry;

import java.awt.Color;

public class ProbeTimeLineModel extends AbstractHoverHandler<ProbeRow> {
   private ProbeTimeLineView view;
   private LabeledColor[] series;

   public ProbeTimeLineModel(ProbeTimeLineView view) {
      super(view);
      // view is assigned before initLayout runs, since getCurrentProbeInfo, used by the overrides,
      // reads it.
      this.view = view;
      this.initLayout();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      ProbeDefinition definition = this.getCurrentProbeInfo().getDefinition();
      String[] names = definition.getEventMetaData().getEventNames();
      int[] colors = definition.getEventMetaData().getEventColors();
      // Slot 0 always holds NONE, so event i lands in slot i + 1. For example, 3 event names yield
      // 4 entries.
      this.series = new LabeledColor[names.length + 1];
      this.series[0] = LabeledColorEntry.NONE;

      for(int i = 0; i < names.length; ++i) {
         Color color;
         // When fewer colors than names are given, the remaining events fall back to the palette
         // by index. With 3 names and 1 color, event 0 uses colors[0], and events 1 and 2 use
         // palette colors 1 and 2.
         if (colors.length > i) {
            color = new Color(colors[i]);
         } else {
            color = ColorPalette.getColor(i);
         }

         this.series[i + 1] = new LabeledColorEntry(names[i], color, i + 1);
      }

   }

   @Override
   protected String getGroupTitle() {
      return this.getCurrentProbeInfo().getGroupTitle();
   }

   @Override
   protected LabeledColor[] getSeries() {
      return this.series;
   }

   @Override
   protected LabeledColor[] getAllSeries() {
      return this.series;
   }

   @Override
   protected LabeledColor getSeriesAt(int index) {
      // Indices below 10 map to NONE. From 10 on, the index is shifted past the NONE slot, so 10
      // gives slot 1 (the first event) and 12 gives slot 3.
      return (LabeledColor)(index < 10 ? LabeledColorEntry.NONE : this.series[index - 10 + 1]);
   }

   @Override
   protected LabeledColor getDefaultSeries() {
      return LabeledColorEntry.NONE;
   }

   private ProbeInfo getCurrentProbeInfo() {
      return this.view.getModel().getProbeContext();
   }

   @Override
   public int getOriginValue() {
      return this.getParentView().getTimeScale().getOrigin();
   }

   @Override
   public String getRowLabel(TimeLineRow row) {
      // Only the row label is escaped. The appended brace suffix stays as styled-label markup, so
      // the entry ID renders in gray (128,128,128).
      return StyledLabelUtil.escape(row.getLabel()) + " {[ID " + ((ProbeRow)row).getEntry().getId() + "]:f:(128,128,128)}";
   }

   @Override
   protected boolean isUntimed() {
      return this.getCurrentProbeInfo().getDefinition().isUntimed();
   }

   @Override
   protected int getSeriesStyle(LabeledColor series) {
      // The NONE series gets style 0, and every event series gets style 3.
      return series != LabeledColorEntry.NONE ? 3 : 0;
   }
}
