package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

/**
 * For one event sum of a control object, the summed duration of the events, shown as a duration;
 * totaled in the footer.
 */
public class TimeColumn extends Column {

    private final int sumIndex;

    public TimeColumn(int sumIndex, String sumName) {
        super((sumName + " Duration").trim());
        this.sumIndex = sumIndex;
    }

    @Override
    public Object getCellValue(Object value) {
        return Long.valueOf(((SampleCounter) value).getSum(sumIndex).getDuration());
    }

    /**
     * Durations are not relative to the session start, so the renderer needs no frame.
     */
    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new TimeValueRenderer(null, false, false, false, TimePrecision.MICROSECONDS);
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public boolean isTotaled() {
        return true;
    }

    @Override
    protected long getSumValue(Object value) {
        return ((SampleCounter) value).getSum(sumIndex).getDuration();
    }
}
