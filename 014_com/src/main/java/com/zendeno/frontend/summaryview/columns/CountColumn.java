/*
 * Column for the model's secondary value, shown as a plain number: the renderer shows neither bars
 * nor percentages, the aggregate row shows the secondary total, the default width is 120 and the
 * row height factor is 2.
 */
package com.zendeno.frontend.summaryview.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.summaryview.BarCellRenderer;
import com.zendeno.frontend.summaryview.CountSizeTableModel;

public class CountColumn extends CostColumn
{
    public CountColumn(String name, CountSizeTableModel model)
    {
        super(name, model);
    }

    @Override
    protected long getInclusiveValue(ObjectStats p)
    {
        return getModel().getSecondaryValue(p);
    }

    @Override
    protected long getExclusiveValue(ObjectStats p)
    {
        // Every cell passes a maximum of 0, the same as the aggregate row.
        return 0L;
    }

    @Override
    protected long getTotalValue()
    {
        return getModel().getSecondaryTotal();
    }

    @Override
    protected BarCellRenderer newRenderer()
    {
        BarCellRenderer renderer = super.newRenderer();
        renderer.setShowBars(false);
        renderer.setShowPercent(false);
        return renderer;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 120;
    }

    @Override
    protected int getRowHeightFactor()
    {
        return 2;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer()
    {
        return newRenderer();
    }
}
