/*
 * Shows durations stored in microseconds through a DurationRenderer whose format follows the
 * column's format settings. initialize runs the parent setup and then updateModel. updateModel
 * builds a format from the current display unit and precision and installs it on the renderer.
 * getRenderer and getDurationRenderer return the same renderer object, so changing one changes
 * what the table draws.
 */
package com.zendeno.frontend.k.d.d.columns;

import com.zendeno.frontend.dialogs.model.ValueAccessor;
import com.zendeno.frontend.jfr.events.table.EventView;
import com.zendeno.frontend.stacktrace.DurationRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.result.table.RefreshableColumn;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

/**
 * Column for duration values measured in microseconds.
 */
public class DurationColumn extends UnitColumn implements RefreshableColumn {

    public DurationColumn(String name, ValueAccessor accessor, EventView view) {
        super(name, accessor, view);
    }

    @Override
    protected IUnit getUnit() {
        return UnitLookup.MICROSECOND;
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.DURATION;
    }

    public DurationRenderer getDurationRenderer() {
        // The renderer held by the parent must be a DurationRenderer, or this cast throws
        // ClassCastException.
        return (DurationRenderer)super.getRenderer();
    }

    @Override
    protected void initialize() {
        // The parent setup runs first, and the format is installed afterwards, so the renderer has
        // a format as soon as initialization ends.
        super.initialize();
        updateModel();
    }

    @Override
    public void updateModel() {
        // A format change takes effect only when this method runs again, since the format is
        // copied onto the renderer here and not read on each paint.
        getDurationRenderer().setFormat(getFormatSettings().createFormat(getDisplayUnit(), getPrecision()));
    }

    @Override
    public TableCellRenderer getRenderer() {
        return getDurationRenderer();
    }
}
