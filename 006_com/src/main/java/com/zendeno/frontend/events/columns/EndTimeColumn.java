/*
 * Timestamp column whose value is the counter's high bound, returned as an Integer and drawn by
 * TimestampColumn's millisecond renderer.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;

public class EndTimeColumn extends TimestampColumn {
    public EndTimeColumn(FrontendFrame source) {
        super("End Time", source);
    }

    public Integer getEndTime(SampleCounter counter) {
        return counter.getHigh();
    }

    @Override
    public Object getCellValue(Object o) {
        return getEndTime((SampleCounter) o);
    }
}
