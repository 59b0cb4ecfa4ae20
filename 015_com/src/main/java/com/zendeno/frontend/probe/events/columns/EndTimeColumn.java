/*
 * Column headed "End Time" that shows each event's end time through the time renderer of
 * AbstractTimeColumn.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.FrontendContext;

public class EndTimeColumn extends AbstractTimeColumn {
    public EndTimeColumn(FrontendContext timeUnit) {
        super("End Time", timeUnit);
    }

    @Override
    public Integer getValue(ClassControlObject eventInfo) {
        return eventInfo.getEndTime();
    }
}
