/*
 * Numeric summary column drawn as a bar. Each cell fills the renderer's BarValues with the
 * inclusive value as the value and the exclusive value as the maximum. The aggregate row shows the
 * total with a maximum of 0, disabled. Rows sort by inclusive value, and subclasses choose which
 * model figures are inclusive, exclusive and total.
 */
package com.zendeno.frontend.summaryview.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.ColumnProvider;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.summaryview.BarCellRenderer;
import com.zendeno.frontend.summaryview.CountSizeTableModel;

import javax.swing.table.TableColumn;

public abstract class CostColumn extends ColumnBase implements ColumnProvider
{
    public CostColumn(String name, CountSizeTableModel model)
    {
        super(name, model);
    }

    protected abstract long getInclusiveValue(ObjectStats p);
    protected abstract long getExclusiveValue(ObjectStats p);
    protected abstract long getTotalValue();

    @Override
    public TableColumn getColumn()
    {
        return getModel().getTableColumn(this);
    }

    @Override
    protected ColumnSortType getType()
    {
        return ColumnSortType.CUSTOM;
    }

    protected BarCellRenderer newRenderer()
    {
        return new BarCellRenderer(this, null);
    }

    public BarCellRenderer getRenderer2()
    {
        // The cast relies on createRenderer returning a BarCellRenderer, as newRenderer does.
        return (BarCellRenderer) getRenderer();
    }

    public Object getDisplayValue(ObjectStats p)
    {
        return makeDisplay(getInclusiveValue(p), getExclusiveValue(p), true);
    }

    /**
     * Writes into the renderer's one BarValues object and returns it, so each call overwrites the
     * previous result; a caller must use the result before the next call.
     */
    protected Object makeDisplay(long fullValue, long maxValue, boolean enabled)
    {
        BarCellRenderer.BarValues mv = getRenderer2().getValues();
        mv.setValue(fullValue);
        mv.setMaximum(maxValue);
        mv.setEnabled(enabled);
        return mv;
    }

    @Override
    public int compare(ObjectStats a, ObjectStats b)
    {
        // Sorting uses the inclusive value only.
        return Longs.compare(getInclusiveValue(a), getInclusiveValue(b));
    }

    @Override
    public Object getAggregate()
    {
        return makeDisplay(getTotalValue(), 0L, false);
    }

    @Override
    public ColumnDefinition.CalculationMode getCalculationMode()
    {
        return ColumnDefinition.CalculationMode.DISPLAY;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer()
    {
        return newRenderer();
    }

    @Override
    public Object getValue(Object p)
    {
        return getDisplayValue((ObjectStats) p);
    }
}
