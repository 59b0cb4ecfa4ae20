/*
 * Column headed "Start Time" that shows each event's start time through the time renderer of
 * AbstractTimeColumn.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.FrontendContext;

public class StartTimeColumn extends AbstractTimeColumn {
    public StartTimeColumn(FrontendContext timeUnit) {
        super("Start Time", timeUnit);
    }

    @Override
    public Integer getValue(ClassControlObject eventInfo) {
        return eventInfo.getStartTime();
    }
}
