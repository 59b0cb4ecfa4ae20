/*
 * A non-sortable, always highlighted string column whose value is the snapshot's whole time
 * series. Its width comes from the row height that AbstractDataView gives for the truncate flag,
 * and its precision is fixed at -1.
 */
package com.zendeno.frontend.columns3;

import com.zendeno.core.telemetry.TelemetrySnapshot;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.controlobjects.base.AbstractDataView;

public class TimeSeriesRow extends BaseColumn {

    private final boolean truncate;
    
    public TimeSeriesRow(String title, boolean truncate) {
        super(title);
        // Stored before initialize() because getWidth reads it.
        this.truncate = truncate;
        setHighlighted(true);
        
        initialize();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    public Object getValue(TelemetrySnapshot snapshot) {
        return snapshot.getTimeSeries();
    }

    @Override
    public ColumnType getDataType() {
        return ColumnType.STRING;
    }

    @Override
    public int getWidth() {
        // The width is the row height from AbstractDataView, chosen by the truncate flag given to
        // the constructor.
        return AbstractDataView.getRowHeight(truncate);
    }

    @Override
    protected int getPrecision() {
        return -1;
    }

}
