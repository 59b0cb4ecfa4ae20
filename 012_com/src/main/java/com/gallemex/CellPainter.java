package com.gallemex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.CellRendererPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Paints the host's popup component through a CellRendererPane instead of adding it as a child, so
 * the same renderer component stays usable by the table.
 */
class CellPainter extends JPanel {
   /**
    * While false, PopupBorder reserves no insets, and the adjustment in setSizeAndBorders adds
    * nothing.
    */
   protected boolean borderEnabled = false;

   protected CellRendererPane rendererPane = new CellRendererPane();

   protected HoverHost owner;

   protected int borderLeft;
   protected int borderRight;
   protected int borderTop;
   protected int borderBottom;
   protected int offsetX;
   protected int offsetY;

   protected Dimension size;

   public CellPainter(HoverHost owner) {
      this.add(rendererPane);
      this.owner = owner;
   }

   /**
    * Sets the size and borders of the window component.
    * See {@link Model#show} for a description of the parameters.
    */
   public void setSizeAndBorders(Dimension size,
                                 int mLeft, int mRight,
                                 int mTop, int mBottom) {
      this.size = size;
      borderLeft = mLeft;
      borderRight = mRight;
      borderTop = mTop;
      borderBottom = mBottom;
      // Installed before reading the insets, because the insets depend on the border widths just
      // stored.
      setBorder(new PopupBorder());
      Insets insets = getInsets();

      // adjust border(s)
      if (mLeft > 0) borderLeft += insets.left;
      if (mRight > 0) borderRight += insets.right;
      if (mTop > 0) borderTop += insets.top;
      if (mBottom > 0) borderBottom += insets.bottom;
   }

   public Dimension getPreferredSize() {
      return owner.getPopupComponent().getPreferredSize();
   }

   public void setOffset(int x, int y) {
      offsetX = x;
      offsetY = y;
   }

   protected void paintComponent(Graphics g) {
      Component c = owner.getPopupComponent();
      if (c != null) {
         // paint the panel background, to avoid drawing borders/margins
         // belonging to previous items
         paintBackground(g);
         // paint the popup component inside the area we prepared for it,
         // thanks to insets
         g.translate(offsetX, offsetY);
         Insets insets = getInsets();
         // The component fills the popup size minus the border insets.
         c.setBounds(0, 0, size.width - insets.left - insets.right,
                             size.height - insets.top - insets.bottom);
         rendererPane.paintComponent(g, c, this, insets.left, insets.top,
                                     c.getWidth(), c.getHeight(), true);
         g.translate(-offsetX, -offsetY);
      }
   }

   protected void paintBackground(Graphics g) {
      // The table background erases whatever the previous popup left in the panel.
      g.setColor(owner.getTable().getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
   }

   /**
    * Border class that draws a line around the table cell's popup.
    * Only the sides with a positive border width of the enclosing panel
    * are drawn.
    */
   private class PopupBorder extends AbstractBorder {
      // color to render borders
      private final Color shadowColor;

      private PopupBorder() {
         Color c = UIManager.getColor("Button.darkShadow");
         if (c == null) c = Color.darkGray;
         shadowColor = c;
      }

      public void paintBorder(Component c, Graphics g, int x, int y,
                              int width, int height) {
         // Only x is offset, matching the horizontal-only offset set on the window panel.
         g.translate(x + offsetX, y);
         g.setColor(shadowColor);

         // fill in the pixels corresponding on the side that needs it

         if (borderLeft > 0) {
            // Each bordered side gets a full line along its edge, plus ticks of its border width
            // along the two adjacent edges.
            g.fillRect(0, 0, borderLeft, 1);
            g.fillRect(0, 0, 1, size.height);
            g.fillRect(0, size.height - 1, borderLeft, 1);
         }

         if (borderRight > 0) {
            g.fillRect(size.width - borderRight, 0, borderRight, 1);
            g.fillRect(size.width - 1, 0, 1, size.height);
            g.fillRect(size.width - borderRight, size.height - 1, borderRight, 1);
         }

         if (borderTop > 0) {
            g.fillRect(0, 0, 1, borderTop);
            g.fillRect(0, 0, size.width, 1);
            g.fillRect(size.width - 1, 0, 1, borderTop);
         }

         if (borderBottom > 0) {
            g.fillRect(0, size.height - borderBottom, 1, borderBottom);
            g.fillRect(0, size.height - 1, size.width, 1);
            g.fillRect(size.width - 1, size.height - borderBottom, 1, borderBottom);
         }

         g.translate(-x - offsetX, -y);
      }

      public Insets getBorderInsets(Component c) {
         return getBorderInsets(c, null);
      }

      public Insets getBorderInsets(Component c, Insets insets) {
         if (insets == null)
            insets = new Insets(0, 0, 0, 0);

         // when border is enabled, need to accomodate
         // border needs on any side

         if (borderEnabled) {
            // One pixel is reserved on each side that draws a border.
            insets.top = borderTop > 0 ? 1 : 0;
            insets.left = borderLeft > 0 ? 1 : 0;
            insets.bottom = borderBottom > 0 ? 1 : 0;
            insets.right = borderRight > 0 ? 1 : 0;
         } else {
            insets.top = insets.left = insets.bottom = insets.right = 0;
         }

         return insets;
      }

      public boolean isBorderOpaque() {
         return false;
      }

   }
}
