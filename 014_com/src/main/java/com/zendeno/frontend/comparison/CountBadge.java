/*
 * Draws a count as bold text centred in a fixed square panel and outlines it with a rounded
 * rectangle only while the count is positive. setCount sets or clears the label text, and
 * paintComponent reads that text to decide whether to draw the outline.
 */
package com.zendeno.frontend.comparison;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
   This class shows a count inside a rounded border.
*/
public class CountBadge extends JPanel
{
   /**
    * Side is twice the height of a one-space label plus 2, so a 16 pixel label height gives a 34
    * by 34 badge.
    */
   private static final int iconSize = 2 * new JLabel(" ").getPreferredSize().height + 2;
   public static final Dimension size = new Dimension(iconSize, iconSize);

   private JLabel label;

   /**
      Constructs a badge that shows an empty label.
   */
   public CountBadge()
   {
      super(false);
      setSize(size);
      setMinimumSize(size);
      setPreferredSize(size);
      // Not opaque, so the parent shows around the rounded outline.
      setOpaque(false);
      label = new JLabel();
      Font font = label.getFont();
      label.setFont(font.deriveFont(Font.BOLD, font.getSize() + 1));
      setLayout(new MigLayout("insets 0, fill"));
      add(label, "align 50% 50%");
   }

   /**
      Updates the count.
   */
   public void setCount(int count)
   {
      if (count > 0)
         label.setText(String.valueOf(count));
      else
      {
         setBorder(null);
         label.setText("");
      }
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D) g.create();
      // An empty label, which setCount leaves for zero or negative counts, means no outline.
      if (label.getText().length() == 0) return;
      
      Color c = getForeground();
      if (c.equals(Color.BLACK)) c = Color.DARK_GRAY;
      g2.setColor(c);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The one-pixel inset with width minus 3 keeps the stroke inside the bounds, so a 34 pixel
      // badge gets an outline from 1 to 32.
      g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 11, 11);
   }

   public void setForeground(Color c)
   {
      super.setForeground(c);
      // Can run from the superclass constructor, before label is assigned.
      if (label == null) return;
      label.setForeground(c);
   }
}
