/*
 * Numeric timing columns whose cell renderer is a ColumnState: each cell value and the total are
 * written into that state, along with measure kind and average flag, before being returned.
 * Subclasses compute the per-row value; the total comes from a source set from outside. Sorting
 * compares raw values or percentages, depending on the state's display type.
 */
package com.zendeno.frontend.timing.column;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.view.data.table.ColumnValue;
import com.zendeno.frontend.timing.ColumnState;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;
import com.zendeno.config.option.DifferenceDisplayType;

public abstract class NumericColumnBase extends ColumnBase {
    private ColumnValue valueSource;

    protected NumericColumnBase(String name, TimingModel aTable) {
        super(name, aTable);
    }

    @Override
    public Object getValue(TimingRow row) {
        ColumnState state = getColumnState();
        // For row cells the average flag is passed as null.
        return applyValue(computeValue(row), state, state.getMeasureKind(), null);
    }

    protected abstract ColumnValue computeValue(TimingRow row);

    public void setValueSource(ColumnValue valueSource) {
        this.valueSource = valueSource;
    }

    @Override
    public Object getTotal() {
        ColumnState state = getColumnState();
        // For the total the average flag is false, and the value is whatever setValueSource last
        // stored, which is null until that is called.
        return applyValue(valueSource, state, state.getMeasureKind(), false);
    }

    @Override
    public CalculationMode getCalculationMode() {
        return CalculationMode.DISPLAY;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    protected ColumnState createColumnState() {
        return new ColumnState(getTable(), null);
    }

    public ColumnState getColumnState() {
        // The cast holds because createRenderer returns createColumnState(); an override that
        // returned any other renderer would break every caller here.
        return (ColumnState) getRenderer();
    }

    protected Object applyValue(ColumnValue value, ColumnState aState, StatisticsUnit kind, Boolean isAverage) {
        // Callers pass the state's own measure kind, so writing it back leaves it unchanged; only
        // the value and the average flag actually change.
        aState.setMeasureKind(kind);
        aState.setValue(value);
        aState.setAverage(isAverage);

        return value;
    }

    @Override
    public int compare(TimingRow row1, TimingRow row2) {
        DifferenceDisplayType displayType = getColumnState().getDisplayType();

        ColumnValue value1 = computeValue(row1);
        ColumnValue value2 = computeValue(row2);

        // Both rows are recomputed on every comparison; e.g. values 120 and 80 compare positive
        // under VALUES, while under PERCENTAGES only their percentage fields count.
        return switch (displayType) {
            case VALUES -> Longs.compare(value1.getValue(), value2.getValue());
            case PERCENTAGES -> Floats.compare(value1.getPercentage(), value2.getPercentage());
        };
    }

    @Override
    protected CellRenderer createRenderer() {
        return createColumnState();
    }
}
