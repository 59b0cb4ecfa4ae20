/*
 * Icon that draws a row of sub-icons, each followed by its count, and also exports that row as
 * HTML and hit-tests it for tooltips. setData stores the counts and font metrics, then runs
 * layout, which caches the total width and the tallest height. getIconWidth and getIconHeight
 * report those cached values, so both stay 0 until setData is called. paintIcon, writeHtml and
 * getItemAt each walk the entries in the map's iteration order, so hit positions match the painted
 * row only while that order stays the same between calls.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.html.HtmlUtils;
import com.welneria.framework.html.HtmlWritable;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SvgIcon;
import com.welneria.framework.gui.tooltip.HitTestable;
import com.formdev.flatlaf.util.UIScale;
import com.zendeno.agent.util.collections.CountMap;
import com.zendeno.agent.util.collections.HashCountMap;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;
import javax.swing.UIManager;

public class CountedIcon implements HtmlWritable, HitTestable, Icon
{
    /**
     * Unscaled gap in pixels, added once after each icon and once after each count text.
     */
    private static final int ICON_GAP = 2;

    private CountMap<IconKey> entries = new HashCountMap<>();
    private FontMetrics metrics;
    private int totalWidth = 0;
    private int maxHeight = 0;

    public void setData(CountMap<IconKey> iconCounts, FontMetrics metrics)
    {
        this.entries = iconCounts;
        this.metrics = metrics;
        layout();
    }

    private void layout()
    {
        totalWidth = 0;
        maxHeight = 0;

        for (CountMap.Entry<IconKey> entry : entries.object2IntEntrySet())
        {
            SvgIcon icon = entry.getKey().getIcon();
            totalWidth += icon.getIconWidth();
            // Each entry adds its icon width, its count text width and two scaled gaps; a 16px
            // icon, a count "12" measuring 14px and a gap of 2 at scale 1 add 16+14+4=34.
            totalWidth += metrics.stringWidth(String.valueOf(entry.getCount())) + UIScale.scale(ICON_GAP) * 2;
            // The row height is the tallest of any icon and the font's line height.
            maxHeight = Math.max(maxHeight, Math.max(icon.getIconHeight(), metrics.getHeight()));
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x0, int y0)
    {
        Graphics2D g2 = (Graphics2D)g.create();

        GuiUtils.enableAntialiasing(g2, true);

        // Text is measured with the Label.font metrics here, while layout used the metrics passed
        // to setData; the cached width fits the drawn text only when both describe the same font.
        g2.setFont(UIManager.getFont("Label.font"));
        FontMetrics metrics = g2.getFontMetrics();

        int x = x0;
        int y;

        for (CountMap.Entry<IconKey> entry : entries.object2IntEntrySet())
        {
            SvgIcon icon = entry.getKey().getIcon();

            // Centers each icon vertically inside the cached row height.
            icon.paintIcon(c, g2, x, y0 + (maxHeight - icon.getIconHeight()) / 2);
            x += icon.getIconWidth();
            x += UIScale.scale(ICON_GAP);

            g2.setColor(c.getForeground());

            // Baseline that centers the text line in maxHeight: the top offset (maxHeight - line
            // height) / 2 plus the ascent.
            y = y0 + (maxHeight - metrics.getHeight()) / 2 + metrics.getAscent();

            String text = String.valueOf(entry.getCount());
            g2.drawString(text, x, y);

            x += metrics.stringWidth(text);
            x += UIScale.scale(ICON_GAP);
        }

        // Disposes only the copy made by g.create, so the caller's Graphics keeps its font, color
        // and hints.
        g2.dispose();
    }

    @Override
    public int getIconWidth()
    {
        return totalWidth;
    }

    @Override
    public int getIconHeight()
    {
        return maxHeight;
    }

    @Override
    public void writeHtml(PrintWriter writer, File outputFolder)
    {
        writer.print("&nbsp;");

        for (CountMap.Entry<IconKey> entry : entries.object2IntEntrySet())
        {
            SvgIcon icon = entry.getKey().getIcon();

            // The icon is exported to the output folder before an img tag that refers to its
            // source is written, aligned with absmiddle.
            HtmlUtils.exportIcon(icon, outputFolder);
            HtmlUtils.writeImage(writer, icon.getSource(), icon.getIconWidth(), icon.getIconHeight(), false, "absmiddle");
            writer.print(entry.getCount());
            writer.print("&nbsp;");
        }
    }

    @Override
    public String getItemAt(Point p)
    {
        int x = p.x;
        // Local running total that shadows the cached field; it holds the right edge of each entry
        // in turn.
        int totalWidth = 0;

        for (CountMap.Entry<IconKey> entry : entries.object2IntEntrySet())
        {
            IconKey key = entry.getKey();
            SvgIcon icon = key.getIcon();

            String text = String.valueOf(entry.getCount());

            totalWidth += icon.getIconWidth()
                    + UIScale.scale(ICON_GAP)
                    + metrics.stringWidth(text)
                    + UIScale.scale(ICON_GAP);

            // The first entry whose right edge passes x supplies the tooltip; with entry widths 34
            // and 30, x=40 falls in the second one (34 <= 40 < 64), and any x at or beyond 64
            // returns null.
            if (x < totalWidth)
            {
                return key.getTooltip();
            }
        }

        return null;
    }
}
