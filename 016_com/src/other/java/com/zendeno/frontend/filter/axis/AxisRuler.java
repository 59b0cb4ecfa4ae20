/*
 * Paints a vertical axis at a fixed offset from the right edge of its panel: the axis line with an
 * optional arrow head, one major tick per model tick counted up from the bottom, four minor ticks
 * below each, optional grid lines, labels on a subset of ticks and a rotated title left of the
 * leftmost label. The model supplies spacing, count, labels and flags. One Line2D and one Polygon
 * are reused for every stroke, and paintContent puts the caller's colour back afterwards.
 */
package com.zendeno.frontend.filter.axis;

import com.welneria.framework.gui.canvas.PaintPanel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Vertical axis with major and minor ticks, optional grid lines and a rotated title.
 */
public class AxisRuler extends AxisComponent
{
   private static final int TICK_LENGTH = 5;
   private static final int ARROW_HALF_WIDTH = 3;
   private static final int LABEL_GAP = 5;
   private static final int LABEL_OFFSET = 10;
   private static final int MINOR_TICK_LENGTH = 5;
   private static final int ARROW_WIDTH = 8;
   private static final int ARROW_HEIGHT = 4;
   /**
    * Ninety degrees in radians, used to turn the title to run upward.
    */
   private static final double HALF_RIGHT_ANGLE = Math.toRadians(90);

   private RulerModel model;
   private Line2D line;
   private Polygon arrow;

   public AxisRuler(RulerModel model)
   {
      super(model);
      this.model = model;
      line = new Line2D.Double();
      // Triangle centred on x = 0 with its tip at y = TICK_LENGTH and its base 8 pixels lower; it
      // is moved to the axis x only while drawn.
      arrow = new Polygon(new int[] { -ARROW_WIDTH / 2, 0, ARROW_WIDTH / 2 },
            new int [] { TICK_LENGTH + ARROW_WIDTH, TICK_LENGTH, TICK_LENGTH + ARROW_WIDTH }, 3);
   }

   public int getTotalWidth()
   {
      return getAxisOffset() + TICK_LENGTH + LABEL_GAP;
   }

   @Override
   protected void paintContent(PaintPanel bounds, Graphics2D g)
   {
      Color oldColor = g.getColor();
      g.setColor(ChartColors.AXIS_COLOR);
      drawAxisLine(bounds, g);
      drawTitle(bounds, g);
      g.setColor(oldColor);
   }

   private void drawAxisLine(PaintPanel bounds, Graphics2D g)
   {
      int x = bounds.getWidth() - getAxisOffset();
      boolean arrow = !model.isArrowHidden();
      // With the arrow shown the line stops at the tip so the two meet.
      line.setLine(x, bounds.getHeight(), x, arrow ? TICK_LENGTH : 0);
      g.draw(line);

      if (arrow)
      {
         // The shared polygon is moved back after drawing; without that it would drift further
         // right on each paint.
         this.arrow.translate(x, 0);
         g.draw(this.arrow);
         g.fill(this.arrow);
         this.arrow.translate(-x, 0);
      }
   }

   private void drawTitle(PaintPanel bounds, Graphics2D g)
   {
      FontMetrics fm = g.getFontMetrics();
      // only every delta-th tick gets a label so that the labels do not overlap
      int delta = fm.getHeight() / Math.max(1, model.getTickSpacing() - fm.getLeading()) + 1;

      // Tracks the leftmost x used by ticks or labels; it stays at MAX_VALUE only when there are
      // no ticks, and then no title is drawn.
      int maxX = Integer.MAX_VALUE;
      for (int i = 1; i <= model.getTickCount(); i++)
      {
         maxX = Math.min(maxX, drawTick(i, bounds, g, i % delta == 0));
      }

      String title = model.getTitle();
      if (title != null && maxX < Integer.MAX_VALUE)
      {
         Rectangle2D titleBounds = fm.getStringBounds(title, g);
         g.rotate(-HALF_RIGHT_ANGLE);
         // After rotating by -90 degrees the drawing x maps to minus the vertical position and y
         // to the horizontal one, so the title is centred on the plot height and sits 10 pixels
         // left of maxX.
         g.drawString(title, -(getChart().getPlotArea().getHeight() + (int) titleBounds.getWidth()) / 2, maxX - LABEL_OFFSET);
         g.rotate(HALF_RIGHT_ANGLE);
      }
   }

   private int drawTick(int i, PaintPanel bounds, Graphics2D g, boolean withElement)
   {
      // The tick runs from tick1 to one pixel left of the axis line.
      int distance = bounds.getWidth() - getAxisOffset() - 1;
      int tick1 = distance - TICK_LENGTH;
      // Tick i lies i spacings above the bottom; the bottom itself (i = 0) gets no tick.
      int y = bounds.getHeight() - i * model.getTickSpacing();
      line.setLine(tick1, y, distance, y);
      g.draw(line);

      // Minor ticks fall below this major tick, between it and the one under it.
      drawMinorTicks(g, distance, y);

      if (model.isShowGridLines())
      {
         // Grid lines start 2 pixels right of the tick end and run to the panel's right edge.
         int gridLineLeft = distance + 2;
         int gridLineRight = bounds.getWidth();

         Color oldColor = g.getColor();
         g.setColor(ChartColors.GRID_COLOR);
         line.setLine(gridLineLeft, y, gridLineRight, y);
         g.draw(line);
         g.setColor(oldColor);

         if (model.isPaintGridDecorations()) model.paintGridDecoration(g, gridLineLeft, gridLineRight, y);
      }

      if (withElement)
      {
         String element = model.getTickLabel(i, false);
         Rectangle2D elementBounds = g.getFontMetrics().getStringBounds(element, g);
         // The label is right-aligned TICK_LENGTH pixels left of the tick, and a third of its
         // height is added to y to sit roughly centred on the tick.
         int x = tick1 - TICK_LENGTH - (int) elementBounds.getWidth();
         g.drawString(element, x, y + (int) elementBounds.getHeight() / 3);
         return x;
      }
      else
      {
         // Unlabelled ticks still report a left edge so the title is placed even when few labels
         // are drawn.
         return tick1 - TICK_LENGTH;
      }
   }

   private void drawMinorTicks(Graphics2D g, int distance, int y)
   {
      int tickSpacing = model.getTickSpacing();
      // Below 10 pixels the minor ticks are skipped; otherwise four are drawn at fifths, e.g.
      // spacing 20 puts them 4, 8, 12 and 16 pixels below y.
      if (tickSpacing < 10) return;

      int tick1 = distance - MINOR_TICK_LENGTH/2 - 1;
      float minorTickDist = 1f * tickSpacing / 5;
      for (int i = 1; i < 5; i++)
      {
         int cy = (int) (y + minorTickDist * i);
         line.setLine(tick1, cy, distance, cy);
         g.draw(line);
      }
   }

   public int getMarginWidth()
   {
      return model.isArrowHidden() ? 5 : 20;
   }

   @Override
   public boolean isFillCorner()
   {
      return true;
   }

}
