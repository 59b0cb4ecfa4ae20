/*
 * Expandable row for a Context in a ClassStatsView table. Cells of a ValueColumn are replaced with
 * bar stats that configureBar fills from the source view's count-filter renderer, using the total
 * and scale of the view that findTableModel returns. Other columns fall back to the default cell
 * lookup.
 */
package com.zendeno.frontend.table.bar;

import com.zendeno.core.model.Context;
import com.zendeno.frontend.table.bar.column.ValueColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

public class BarValueModel extends ExpandableRow2<Context> {
    public BarValueModel(Context userObject, ClassStatsView source){
        super(userObject, source);
    }

    @Override public Object getCellOverride(ColumnBase column){
        if(column instanceof ValueColumn){
            // Returns that renderer's shared BarStats, so the value is valid only until the next
            // fill.
            final BarCellRenderer renderer = getSource().getCountFilter();
            configureBar(renderer, ((ClassStatsView)findTableModel()));
            return renderer.getValues();
        }
        
        return super.getCellOverride(column);
    }

    public ClassStatsView getSource(){
        return (ClassStatsView)super.getModel();
    }

    protected void configureBar(BarCellRenderer renderer, ClassStatsView source){
        // Total and scale come from the table's renderer, so this row's bar is measured on the
        // same scale as the table's other bars.
        final BarCellRenderer sourceRenderer = source.getCountFilter();

        final BarCellRenderer.BarStats stats = renderer.getValues();
        stats.setValue(source.getSizeOf(getRowValue()));
        stats.setVisible(true);
        // The total is set before setScale because setScale's refreshText does nothing while the
        // total is 0.
        renderer.setTotal(sourceRenderer.getTotal());
        renderer.setScale(sourceRenderer.getScale(), 0);
    }
    
    @Override public SortableTableModel2 getModel(){
        return getSource();
    }
}
