package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;

/**
 * The end time of a control object, shown relative to the session start with the absolute
 * time next to it. An open control object (end time 0) shows an empty cell.
 */
public class HeapColumn extends TrackingColumn {

    public HeapColumn(FrontendFrame frame) {
        super(frame, "End Time");
    }

    @Override
    protected int getTime(SampleCounter counter) {
        return counter.getEndMillis();
    }
}
