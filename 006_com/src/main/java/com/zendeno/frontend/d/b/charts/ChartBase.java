/*
 * Base header painter for an IntervalSelectionGraph. paintLayer turns antialiasing on, fills the
 * clip area white, lets the subclass draw through paintContent, then restores the previous hint.
 * getHeaderSize derives the width from the graph's counts and schedules a chart refresh whenever
 * that width changes.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.scroll.BufferedView;
import com.welneria.framework.gui.scroll.HeaderModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.SwingUtilities;

public abstract class ChartBase implements HeaderModel 
{
    public static final int EXTRA_WIDTH = 16;
    public static final int PADDING = 4;

    IntervalSelectionGraph data;
    private int lastWidth;

    public ChartBase(IntervalSelectionGraph data)
    {
        this.data = data;
    }

    @Override
    public void paintLayer(BufferedView view, Graphics2D g)
    {
        Rectangle r = g.getClipBounds();
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color backup = g.getColor();
        g.setColor(Color.WHITE);
        g.fill(r);
        g.setColor(backup);

        paintContent(view, g);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        
    }

    protected abstract void paintContent(BufferedView view, Graphics2D g);

    @Override
    public Dimension getHeaderSize()
    {
        int width = Math.max(data.getVisibleCount(), data.getTotalCount());
        // The first call only records the width, since lastWidth starts at 0. If a later call's
        // width changes from 200 to 250, RevalidateTask is queued and the method returns 250+4+16
        // = 270 wide by 100 high.
        if (lastWidth != 0 && width != lastWidth)
        {
            SwingUtilities.invokeLater(new RevalidateTask(this));
        }
        lastWidth = width;
        return new Dimension(width + PADDING + EXTRA_WIDTH, 100);
    }

}
