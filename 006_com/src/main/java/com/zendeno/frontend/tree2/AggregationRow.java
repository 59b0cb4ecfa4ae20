/*
 * Table row for one heap item summary backed by a ComparisonTableModel. Column 3 shows a formatted
 * difference, other columns use the base row, and bar cells also get the model's total. Every
 * model getter here ends in a cast to ComparisonTableModel, so a row built with any other model
 * fails with a ClassCastException.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.i.a.icon.IconNode;
import com.zendeno.frontend.i.a.table.AbstractMetricTableModel;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.i.a.table.BarData;

public class AggregationRow extends IconNode
{
    public AggregationRow(final HeapItemSummary item, final MonitorTableModel m)
    {
        super(item, m);
    }
    
    @Override
    public Object getCellValue(final int col)
    {
        // Column 3 is the difference column: the model finds its own item for this row and formats
        // it against this row's item.
        if(col == 3)
        {
            final ComparisonTableModel m = getModel2();
            return m.formatDiff(m.findItemForRow(this), getItem());
        }
        else
        {
            return super.getCellValue(col);
        }
    }
    
    @Override
    protected void copyViewState(final BarCellRenderer r, final AbstractMetricTableModel _m)
    {
        // The base state comes from the row's own model, not the argument, while the bar total is
        // taken from the argument's model.
        super.copyViewState(r, (AbstractMetricTableModel)super.getModel());
        final BarData data = r.getBarData();
        final ComparisonTableModel m = (ComparisonTableModel)_m;
        data.setTotal(m.getTotal());
    }
    
    public ComparisonTableModel getTreeModel()
    {
        return (ComparisonTableModel)super.getTableModel();
    }

    protected ComparisonTableModel getModel2()
    {
        return (ComparisonTableModel)super.getModel();
    }
    
    @Override
    public AbstractMetricTableModel getTableModel()
    {
        return getTreeModel();
    }
    
    @Override
    public MonitorTableModel getModel()
    {
        return getModel2();
    }
    
    @Override
    public MonitorTableModel getRootModel()
    {
        return getTreeModel();
    }
}
