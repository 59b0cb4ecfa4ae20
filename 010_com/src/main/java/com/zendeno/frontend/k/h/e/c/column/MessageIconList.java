/*
 * Icon that draws one segment per message role: the role's icon followed by its message count. It
 * also supports HTML export and tooltips for each segment. update swaps in new counts and font
 * metrics and recomputes the cached width and height. Painting, export and tooltips then walk the
 * same count map, so the segments line up. Before the first update the map is empty, so the icon
 * has zero size and no tooltip.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.zoom.TooltipSource;
import com.welneria.framework.html.HtmlExportUtil;
import com.welneria.framework.html.HtmlWritableIcon;
import com.formdev.flatlaf.util.UIScale;
import com.zendeno.agent.util.collections.ArrayCountMap;
import com.zendeno.agent.util.collections.CountMap;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.UIManager;

public class MessageIconList implements HtmlWritableIcon, TooltipSource, Icon {
   private static final int iconGap = 2;
   /**
    * Maps each role to its number of messages; update replaces the whole map.
    */
   private CountMap<MessageRole> counts;
   /**
    * Null until the first update; used for sizing and for tooltip hit tests.
    */
   private FontMetrics metrics;
   private int width;
   private int height;

   public MessageIconList() {
      this.counts = new ArrayCountMap<>();
      this.width = 0;
      this.height = 0;
   }

   public void update(CountMap<MessageRole> counts, FontMetrics metrics) {
      this.counts = counts;
      this.metrics = metrics;
      this.recalculateSize();
   }

   private void recalculateSize() {
      this.width = 0;
      this.height = 0;

      Iterator iterator = this.counts.object2IntEntrySet().iterator();
      while (iterator.hasNext()) {
         CountMap.Entry entry = (CountMap.Entry)iterator.next();
         MessageRole role = (MessageRole)entry.getKey();
         ThemedSvgIcon icon = role.getIcon();
         this.width += icon.getIconWidth();
         String counter = String.valueOf(entry.getCount());
         // Each segment is the icon width plus the counter width plus two scaled gaps: a 16-pixel
         // icon, a counter 7 pixels wide and a gap of 2 give 27.
         this.width += this.metrics.stringWidth(counter) + UIScale.scale(2) * 2;
         // Height is the largest of all icon heights and the font height.
         this.height = Math.max(this.height, Math.max(icon.getIconHeight(), this.metrics.getHeight()));
      }

   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      // Works on a copy of the graphics so the font, color and antialiasing changes don't leak
      // back to the caller; the copy is disposed at the end.
      Graphics2D g2 = (Graphics2D)g.create();
      GuiUtils.enableTextAntialiasing(g2, true);
      Font font = UIManager.getFont("Label.font");
      g2.setFont(font);
      FontMetrics fm = g2.getFontMetrics();
      int xPos = x;

      Iterator iterator = this.counts.object2IntEntrySet().iterator();
      while (iterator.hasNext()) {
         CountMap.Entry entry = (CountMap.Entry)iterator.next();
         MessageRole role = (MessageRole)entry.getKey();
         ThemedSvgIcon icon = role.getIcon();
         // The icon is centered vertically within the cached height.
         icon.paintIcon(c, g2, xPos, y + (this.height - icon.getIconHeight()) / 2);
         xPos += icon.getIconWidth() + UIScale.scale(2);
         g2.setColor(c.getForeground());
         // Centers the text vertically: the top offset for the font height plus the ascent gives
         // the baseline.
         int yPos = y + (this.height - fm.getHeight()) / 2 + fm.getAscent();
         String counter = String.valueOf(entry.getCount());
         g2.drawString(counter, xPos, yPos);
         xPos += fm.stringWidth(counter) + UIScale.scale(2);
      }

      g2.dispose();
   }

   @Override
   public int getIconWidth() {
      return this.width;
   }

   @Override
   public int getIconHeight() {
      return this.height;
   }

   @Override
   public void writeHtml(PrintWriter pw, File directory) {
      pw.print("&nbsp;");

      Iterator iterator = this.counts.object2IntEntrySet().iterator();
      while (iterator.hasNext()) {
         CountMap.Entry entry = (CountMap.Entry)iterator.next();
         MessageRole role = (MessageRole)entry.getKey();
         ThemedSvgIcon icon = role.getIcon();
         // Each role's icon is exported as an image file, written with middle alignment, and
         // followed by its count and a non-breaking space.
         HtmlExportUtil.exportIcon(icon, directory);
         HtmlExportUtil.writeImg(pw, icon.getResourceName(), icon.getIconWidth(), icon.getIconHeight(), false, "absmiddle");
         pw.print(entry.getCount());
         pw.print("&nbsp;");
      }

   }

   @Override
   public String tooltipAt(Point p) {
      int x = p.x;
      int xPos = 0;

      Iterator iterator = this.counts.object2IntEntrySet().iterator();
      while (iterator.hasNext()) {
         CountMap.Entry entry = (CountMap.Entry)iterator.next();
         MessageRole role = (MessageRole)entry.getKey();
         ThemedSvgIcon icon = role.getIcon();
         String counter = String.valueOf(entry.getCount());
         // Running right edge of each segment, using the same widths as recalculateSize; the first
         // segment whose edge lies past x wins. With segments 27 and 30 wide, x = 40 returns the
         // second role's label, and x = 60 returns null.
         xPos += icon.getIconWidth() + UIScale.scale(2) + this.metrics.stringWidth(counter) + UIScale.scale(2);
         if (x < xPos) {
            return role.getMessagesLabel();
         }
      }

      return null;
   }
}
