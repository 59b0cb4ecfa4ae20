/*
 * Paints a scrolling chart's row header. Each paint fills the clip white, then calls the
 * subclass's paintRuler with antialiasing on and restores the old hint afterwards. The preferred
 * width is the larger of the label height and the chart's minimum width, plus padding. Both paint
 * and getPreferredSize check whether that size changed and, if so, trigger a relayout.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.scroll.Bounds;
import com.welneria.framework.gui.scroll.TooltipProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.SwingUtilities;

/**
 * 滚动图表行头的渲染器基类，负责填充背景和计算尺寸
 */
public abstract class AbstractRulerRenderer implements TooltipProvider {
   private AbstractRangeSelectionView chart;
   private int cachedWidth;
   private int viewWidth;

   public AbstractRulerRenderer(AbstractRangeSelectionView chart) {
      this.chart = chart;
   }

   public int getPaddingStart() {
      return 4;
   }

   public int getPaddingEnd() {
      return 16;
   }

   // 这个是进行渲染的逻辑
   @Override
   public void paint(Bounds bounds, Graphics2D g) {
      Rectangle clip = g.getClipBounds();
      Object oldRenderingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      // 打开反锯齿的渲染
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Color oldColor = g.getColor();
      g.setColor(Color.WHITE);
      g.fill(clip);
      g.setColor(oldColor);
      paintRuler(bounds, g);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRenderingHint);
      // viewWidth is the minimum width seen by the last getPreferredSize. If the chart's minimum
      // width has changed since then, the viewport is invalidated and the pane revalidated.
      if (viewWidth != 0 && viewWidth != chart.getMinimumWidth()) {
         chart.getChartPane().getViewport().invalidate();
         chart.getChartPane().validate();
      }
   }

   @Override
   public Dimension getPreferredSize() {
      int labelHeight = chart.getLabelHeight();
      viewWidth = chart.getMinimumWidth();
      int rulerHeight = Math.max(labelHeight, viewWidth);
      // The first call is skipped because cachedWidth is still 0. On a change, updateLayout is
      // posted to the event queue rather than run inside the size query. Example: label height 30
      // and minimum width 50 give 50 + 4 + 16 = 70 px wide, with a fixed height of 100.
      if (cachedWidth != 0 && rulerHeight != cachedWidth) {
         SwingUtilities.invokeLater(() -> {
            chart.updateLayout();
         });
      }
      cachedWidth = rulerHeight;
      return new Dimension(rulerHeight + getPaddingStart() + getPaddingEnd(), 100);
   }

   protected abstract void paintRuler(Bounds bounds, Graphics2D g2d);
}
