/*
 * Bar columns for a ClassStatsView table, each turning a Context row into bar data for a
 * BarCellRenderer. Subclasses supply a row's current value, a secondary value and a table total.
 * getValue and getTotal route these through createValue, which writes them into the renderer's one
 * BarStats and returns it. Rows sort by the current value only.
 */
package com.zendeno.frontend.table.bar.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnProvider;
import com.zendeno.frontend.d.b.grid.ColumnType;

import javax.swing.table.TableColumn;

public abstract class AbstractBarColumn extends AbstractColumnBase implements ColumnProvider {
    public AbstractBarColumn(String name, ClassStatsView columnSet){
        super(name, columnSet);
    }

    /**
     * The row's main number: it sets the bar's value and is the only key that compare uses.
     */
    protected abstract long getCurrentValue(Context context);
    
    /**
     * Stored as the bar's maximum; BarIcon draws an overlay only when this is above zero.
     */
    protected abstract long getSecondaryValue(Context context);

    protected abstract long getTotalValue();

    @Override public TableColumn getColumn(){
        return getColumnSet().getTableColumn(this);
    }

    @Override public ColumnType getType(){
        return ColumnType.CUSTOM;
    }

    protected BarCellRenderer createRenderer(){
        return new BarCellRenderer(this, null);
    }

    public BarCellRenderer getRenderer(){
        // Expects the cell renderer to be a BarCellRenderer, which createDefaultRenderer supplies
        // through createRenderer.
        return (BarCellRenderer)getCellRenderer();
    }

    public Object getBarValue(Context context){
        return createValue(getCurrentValue(context), getSecondaryValue(context), true);
    }

    protected Object createValue(long number, long maximum, boolean visible){
        // Every call fills the same BarStats, so a returned value must be used before the next
        // call overwrites it.
        final BarCellRenderer.BarStats stats = getRenderer().getValues();
        stats.setValue(number);
        stats.setMaximum(maximum);
        stats.setVisible(visible);
        return stats;
    }

    @Override public int compare(Context c1, Context c2){
        return Longs.compare(getCurrentValue(c1), getCurrentValue(c2));
    }

    @Override public Object getTotal(){
        // Maximum 0 and visible false mean the total cell gets no bar icon and no exported images,
        // only its number.
        return createValue(getTotalValue(), 0, false);
    }
 
    @Override public ColumnBase.TotalMode getTotalMode(){
        return ColumnBase.TotalMode.DISPLAY;
    }

    @Override protected SearchCellRenderer createDefaultRenderer(){
        return createRenderer();
    }

    @Override public Object getValue(Object object){
        return getBarValue((Context)object);
    }
}
