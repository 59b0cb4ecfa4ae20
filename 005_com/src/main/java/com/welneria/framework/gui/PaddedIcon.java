package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.Icon;

/**
 * Icon that wraps another icon and trims a padding from each of its sides.
 *
 */
public class PaddedIcon implements Icon
{
  /**
   * The icon being cropped; it is painted shifted outward by the padding.
   */
  private Icon icon;
  private int padding;
  
  public PaddedIcon(Icon icon, int padding)
  {
    this.icon = icon;
    this.padding = padding;
  }

  /* (non-Javadoc)
   * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
   */
  @Override
  public void paintIcon(Component arg0, Graphics arg1, int arg2, int arg3)
  {
    Shape oldClip = arg1.getClip();
    // The clip crops the outer padding band of the wrapped icon, e.g. a 20x20 icon with padding 2
    // shows as 16x16.
    arg1.setClip(arg2, arg3, getIconWidth(), getIconHeight());

    // Shifts the wrapped icon up and left so its inner region lands at x, y.
    icon.paintIcon(arg0, arg1, arg2 - padding, arg3 - padding); 
    
    // The previous clip is restored so the caller's graphics state is unchanged.
    arg1.setClip(oldClip);
  }

  /* (non-Javadoc)
   * @see javax.swing.Icon#getIconWidth()
   */
  @Override
  public int getIconWidth()
  {
    // Padding larger than half the icon size gives zero or negative dimensions.
    return icon.getIconWidth() - 2*padding;
  }

  /* (non-Javadoc)
   * @see javax.swing.Icon#getIconHeight()
   */
  @Override
  public int getIconHeight()
  {
    return icon.getIconHeight() - 2*padding;
  }

}
