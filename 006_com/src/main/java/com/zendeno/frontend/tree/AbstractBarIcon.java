/*
 * Draws a horizontal bar as a Swing icon and as HTML image tags, with the length and sign supplied
 * by a subclass. The subclass gives the bar value and the number of pixels at the bar's end that
 * count as overflow. Painting fills the whole bar in a colour chosen by its sign and then repaints
 * the overflow tail in a third colour. The HTML output writes the part before the overflow and the
 * overflow part as two separate stretched pixel images.
 */
package com.zendeno.frontend.tree;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

public abstract class AbstractBarIcon
    implements HtmlWritable, Icon
{
  protected static final int maxWidth = 50;
  protected static final int iconHeight = 16;

  private static final Color positiveColor = new Color (153, 0, 0);
  private static final Color negativeColor = new Color (0, 153, 0);
  private static final Color overflowColor = new Color (255, 51, 0);
  private static final int barThickness = 7;

  @Override
  public int getIconHeight ()
  {
    return iconHeight;
  }

  @Override
  public int getIconWidth ()
  {
    // The width is the bar's absolute value, so a value of -30 gives a 30-pixel icon; maxWidth is
    // not applied here.
    return Math.abs (getBarValue ());
  }

  protected abstract int getBarValue ();

  protected abstract int getOverflowWidth (int aBarValue);

  @Override
  public void paintIcon (Component c, Graphics g, int x, int y)
  {
    paintBar (g, x, y);
  }

  protected void paintBar (Graphics g, int x, int y)
  {
    // A null Graphics turns painting into a no-op.
    if (g == null)
    {
      return;
    }

    int xPos = x;
    // The 7-pixel bar sits on rows 4 to 10 of the 16-pixel icon height.
    int yPos = y + 4;

    int barWidth = getBarValue ();
    int overflow = getOverflowWidth (barWidth);

    Color oldColor = g.getColor ();
    // Zero takes the negative colour, but with a width of 0 the fill draws nothing.
    g.setColor (barWidth > 0 ? positiveColor : negativeColor);
    int width = Math.abs (barWidth);
    g.fillRect (xPos, yPos, width, barThickness);
    g.setColor (overflowColor);
    // The overflow tail is drawn over the right end of the bar: a width of 50 with an overflow of
    // 10 repaints from x + 40 to x + 49.
    g.fillRect (xPos + width - overflow, yPos, overflow, barThickness);
    g.setColor (oldColor);
  }

  @Override
  public void writeHtml (PrintWriter aWriter, File aDestination)
  {
    int barWidth = getBarValue ();
    int overflow = getOverflowWidth (barWidth);
    // Example: a bar value of 50 with an overflow of 10 writes a 40-pixel bar image followed by a
    // 10-pixel overflow image; a width of 0 writes only the overflow image.
    int width = barWidth - overflow;
    if (width > 0)
    {
      String name = HtmlUtils.createPixelImage (positiveColor, aDestination);
      HtmlUtils.printImage (aWriter, name, width, barThickness, false);
    }
    else if (width < 0)
    {
      String name = HtmlUtils.createPixelImage (negativeColor, aDestination);
      HtmlUtils.printImage (aWriter, name, -width, barThickness, false);
    }
    String name = HtmlUtils.createPixelImage (overflowColor, aDestination);
    HtmlUtils.printImage (aWriter, name, overflow, barThickness, true);
  }
}
