/*
 * Crops a wrapped icon by the inset on every side, so the size shrinks by twice the inset: a 20 by
 * 20 icon with inset 2 becomes 16 by 16. Painting shifts the wrapped icon up and left by the
 * inset, clips to the smaller area and then restores the previous clip.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.Icon;

public class InsetIcon implements Icon {
   private Icon wrappedIcon;
   private int inset;

   public InsetIcon(Icon wrappedIcon, int inset) {
      this.wrappedIcon = wrappedIcon;
      this.inset = inset;
   }

   public void paintIcon(Component component, Graphics graphics, int x, int y) {
      Shape clip = graphics.getClip();
      graphics.setClip(x, y, this.getIconWidth(), this.getIconHeight());
      this.wrappedIcon.paintIcon(component, graphics, x - this.inset, y - this.inset);
      graphics.setClip(clip);
   }

   public int getIconWidth() {
      return this.wrappedIcon.getIconWidth() - 2 * this.inset;
   }

   public int getIconHeight() {
      return this.wrappedIcon.getIconHeight() - 2 * this.inset;
   }
}
