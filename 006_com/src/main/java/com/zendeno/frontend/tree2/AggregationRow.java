package com.zendeno.frontend.tree2;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.i.a.icon.IconNode;
import com.zendeno.frontend.i.a.table.AbstractMetricTableModel;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.i.a.table.BarData;

/**
 * Tree table row for a heap item; column 3 and the bar total come from the aggregation model's
 * value map.
 */
public class AggregationRow extends IconNode
{
    public AggregationRow(final HeapItemSummary item, final MonitorTableModel m)
    {
        super(item, m);
    }
    
    @Override
    public Object getColumnValue(final int col)
    {
        // Column 3 is read from the model's value map for this row and not from the item itself.
        if(col == 3)
        {
            final AggregationModel m = getModel2();
            return m.lookupValue(m.getRowValueMap(this), getItem());
        }
        else
        {
            return super.getColumnValue(col);
        }
    }
    
    @Override
    protected void configureRenderer(final BarCellRenderer r, final AbstractMetricTableModel _m)
    {
        // The bar is configured from the monitor model, whatever model is passed in; its total is
        // then set to the sum of this row's values.
        super.configureRenderer(r, (AbstractMetricTableModel)super.getMonitorModel());
        final BarData data = r.getBarData();
        final AggregationModel m = (AggregationModel)_m;
        data.setTotal(m.sumValues(m.getRowValueMap(this)));
    }
    
    public AggregationModel getTreeModel()
    {
        return (AggregationModel)super.getMetricModel();
    }

    protected AggregationModel getModel2()
    {
        return (AggregationModel)super.getMonitorModel();
    }
    
    @Override
    public AbstractMetricTableModel getMetricModel()
    {
        return getTreeModel();
    }
    
    @Override
    protected MonitorTableModel getMonitorModel()
    {
        return getModel2();
    }
    
    @Override
    public MonitorTableModel getOwnerModel()
    {
        return getTreeModel();
    }
}
