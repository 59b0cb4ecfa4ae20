/*
 * Count column that reads its quantity as a plain number and draws it with a
 * FrequencyCellRenderer. That renderer's scale comes from the scale settings for the current
 * records and this column's id. The scale is pushed into the renderer during initialization and
 * again on each refresh. getRawValue returns the boxed long count, or null when it is missing.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.d.display.FrequencyCellRenderer;
import com.zendeno.frontend.eventcalc.EventsView;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public class FrequencyColumn extends QuantityColumn implements Refreshable {

    public FrequencyColumn(String identifier, IAccessorKey<?> key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    protected IUnit getUnit() {
        // The unity unit makes toLong return the quantity's raw number without unit conversion.
        return UnitLookup.NUMBER_UNITY;
    }

    public Object getFrequency(IItem item) {
        return getLongValueIn(item, UnitLookup.NUMBER_UNITY);
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.FREQUENCY;
    }

    public FrequencyCellRenderer getRenderer() {
        // The cast requires the inherited renderer to be a FrequencyCellRenderer; any other
        // renderer throws ClassCastException here.
        return (FrequencyCellRenderer) super.getCellRenderer();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The scale is set once while the column is being built and again whenever refresh is
        // called.
        refresh();
    }

    @Override
    public void refresh() {
        // The scale is computed from the full record list and this column's id, so after those
        // records change it is only updated when refresh is called.
        getRenderer().setUnit(getConfig().getColorScale(getRecords(), getColumnId()));
    }

    @Override
    public Object getRawValue(Object value) {
        return getFrequency((IItem)value);
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        return getRenderer();
    }
}
