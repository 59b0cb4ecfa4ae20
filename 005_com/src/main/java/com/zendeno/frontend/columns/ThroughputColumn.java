/*
 * Calculated column over a histogram source whose values are converted to bytes and drawn with a
 * SizeCellRenderer. While the column is being built, and on each refresh, the renderer's unit mode
 * is set from the outgoing scale. That scale is computed over the current records for this
 * column's id.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.d.display.SizeCellRenderer;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.settings3.HistogramColumn;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public class ThroughputColumn extends CalculatedColumn implements Refreshable {

    public ThroughputColumn(String identifier, HistogramColumn column, EventsView context) {
        super(identifier, column, context);
    }

    @Override
    protected IUnit getUnit() {
        // Quantities in other byte units are converted by toLong, so 1 KiB becomes 1024.
        return UnitLookup.BYTE;
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.THROUGHPUT;
    }

    public SizeCellRenderer getRenderer() {
        // The cast requires the inherited renderer to be a SizeCellRenderer; any other renderer
        // throws ClassCastException here.
        return (SizeCellRenderer) super.getCellRenderer();
    }

    @Override
    protected void initialize() {
        super.initialize();
        refresh();
    }

    @Override
    public void refresh() {
        getRenderer().setUnitMode(getConfig().getOutgoingScale(getRecords(), getColumnId()));
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        return getRenderer();
    }
}
