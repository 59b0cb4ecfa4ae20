/*
 * Makes gray and brightened copies of icons by painting each onto a transparent ARGB image and
 * filtering it. The result is cached per source icon in static maps that nothing in this class
 * ever clears.
 */
package com.app.ui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconEffects
{
  private static Map<Icon, ImageIcon> grayCache = new HashMap<Icon, ImageIcon>();
  private static Map<Icon, ImageIcon> brightCache = new HashMap<Icon, ImageIcon>();

  /**
   * The cache key is the icon alone, so once a gray copy exists the component passed on later
   * calls is not used.
   */
  public static ImageIcon toGray(Icon icon, Component c)
  {
    ImageIcon gIcon = grayCache.get(icon);
    if (gIcon == null)
    {
      BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = img.createGraphics();

      icon.paintIcon(c, g2, 0, 0);
      g2.dispose();

      ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
      ColorConvertOp cop = new ColorConvertOp(cs, null);
      img = cop.filter(img, null);

      gIcon = new ImageIcon(img);
      grayCache.put(icon, gIcon);
    }

    return gIcon;
  }

  public static ImageIcon brighten(Icon icon, Component c)
  {
    ImageIcon bIcon = brightCache.get(icon);
    if (bIcon == null)
    {
      BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = img.createGraphics();

      icon.paintIcon(c, g2, 0, 0);
      g2.dispose();

      // Scales red, green and blue by 1.25 and leaves alpha unchanged. A channel at 200 becomes
      // 250, and one at 220 is clipped to 255.
      RescaleOp rop = new RescaleOp(new float[] { 1.25f, 1.25f, 1.25f, 1f }, new float[] { 0f, 0f, 0f, 0f }, null);
      img = rop.filter(img, null);

      bIcon = new ImageIcon(img);
      brightCache.put(icon, bIcon);
    }

    return bIcon;
  }
}
