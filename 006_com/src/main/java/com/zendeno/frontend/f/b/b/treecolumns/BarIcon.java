package com.zendeno.frontend.f.b.b.treecolumns;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Icon that paints the cost bar and the zero line with the state of a
 * {@link CostBarRenderer}.
 */
class BarIcon implements Icon {
   /**
    * The renderer with the state.
    */
   final CostBarRenderer renderer;

   /**
    * Constructor.
    *
    * @param renderer
    *            the renderer providing the icon state
    */
   BarIcon(CostBarRenderer renderer) {
      this.renderer = renderer;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getIconWidth() {
      // Negative bars lie left of zeroX, so only a positive length widens the icon.
      return renderer.zeroX + 1 + Math.max(0, renderer.barLength);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getIconHeight() {
      // Full row height lets the zero line span the whole row.
      return CostBarRenderer.ROW_HEIGHT;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void paintIcon(Component c, Graphics gr, int x, int y) {
      Graphics2D g = (Graphics2D) gr;

      // A zero length counts as positive, but fillRect then draws nothing.
      g.setColor(renderer.barLength >= 0 ? CostBarRenderer.POSITIVE_COLOR : CostBarRenderer.NEGATIVE_COLOR);
      g.fillRect(x + renderer.barX, y + CostBarRenderer.BAR_Y_OFFSET, Math.abs(renderer.barLength), CostBarRenderer.BAR_THICKNESS);

      // Drawn after the bar so the zero line stays on top of it.
      g.setColor(Color.DARK_GRAY);
      g.drawLine(x + renderer.zeroX, y, x + renderer.zeroX, y + getIconHeight());
   }
}
