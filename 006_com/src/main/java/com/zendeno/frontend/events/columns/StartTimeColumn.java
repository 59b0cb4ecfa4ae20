/*
 * Timestamp column whose value is the counter's low bound, the counterpart of EndTimeColumn's high
 * bound, drawn by TimestampColumn's millisecond renderer.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;

public class StartTimeColumn extends TimestampColumn {
    public StartTimeColumn(FrontendFrame source) {
        super("Start Time", source);
    }

    public Integer getStartTime(SampleCounter counter) {
        return counter.getLow();
    }

    @Override
    public Object getCellValue(Object o) {
        return getStartTime((SampleCounter) o);
    }
}
