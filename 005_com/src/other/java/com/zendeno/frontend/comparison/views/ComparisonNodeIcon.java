/*
 * Icon for events comparison tree nodes: an annotation indicator, followed by a size bar when the
 * probe call tree settings show size bars. The bar's value is the change computed for the current
 * node. Width, painting and export all apply the same visibility rule, so the three stay
 * consistent.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.comparison.tree.ComparisonIconPainter;
import com.zendeno.frontend.calltree.legend.AbstractLegendRenderer;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

public class ComparisonNodeIcon extends SizeBarIcon
{
    public static final Icon indicatorIcon = AbstractLegendRenderer.ANNOTATION_ICON;

    private EventsComparisonView view;

    /**
     * Set by the renderer before each use, because one icon serves many rows.
     */
    private ComparisonTreeNode node;

    public ComparisonNodeIcon(EventsComparisonView view)
    {
        this.view = view;
    }

    @Override
    public int getValue()
    {
        return ComparisonIconPainter.getChangeValue(node, view);
    }

    @Override
    protected int getAllocatedWidth(int width)
    {
        return 0;
    }

    public void setNode(ComparisonTreeNode node)
    {
        this.node = node;
    }

    @Override
    public int getIconWidth()
    {
        int result = indicatorIcon.getIconWidth();

        if (isStatisticsVisible())
        {
            // Example: a 16-pixel indicator and a 40-pixel bar give 16 + 40 + 2 = 58, where the 2
            // is the gap that paintIcon leaves before the bar.
            result += super.getIconWidth() + 2;
        }

        return result;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        indicatorIcon.paintIcon(c, g, x, y);
        int ix = x + indicatorIcon.getIconWidth();
        if (isStatisticsVisible())
        {
            ix += 2;
            super.paintIcon(c, g, ix, y);
        }
    }

    private boolean isStatisticsVisible()
    {
        return view.getStatistics().isShowSizeBars();
    }

    @Override
    public void writeTo(PrintWriter writer, File file)
    {
        writeIconTo(indicatorIcon, writer, file);
        if (isStatisticsVisible())
        {
            super.writeTo(writer, file);
        }
    }
}
