/*
 * Base for columns that show an event time. Values are rendered by a TimeFormat in milliseconds,
 * built from the stored frontend context. These columns are not aggregated, and they have a
 * preferred width of 180 and a width factor of 2.
 */
package com.zendeno.frontend.probe.events.columns;

import com.welneria.framework.gui.table.ValueRenderer;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.views.TimeScale;
import com.zendeno.frontend.ui.views.table.ColumnType;
import com.zendeno.frontend.views.format.TimeFormat;

public abstract class AbstractTimeColumn extends BaseEventColumn {
    private FrontendContext timeUnit;

    protected AbstractTimeColumn(String name, FrontendContext timeUnit) {
        super(name);
        this.timeUnit = timeUnit;
        // init() runs only after timeUnit is stored, because createRenderer reads that field.
        init();
    }

    @Override
    protected ValueRenderer createRenderer() {
        return new TimeFormat(timeUnit, true, false, true,
                                    TimeScale.Unit.MILLISECONDS);
    }

    @Override
    protected boolean isAggregatable() {
        return false;
    }

    @Override
    public int getPreferredWidth() {
        return 180;
    }

    @Override
    protected ColumnType getColumnType() {

        return ColumnType.CUSTOM;
    }

    @Override
    protected int getWidthFactor() {
        return 2;
    }
}
