/*
 * Column showing each MonitorGroup's wait duration. Its time scale is the config's wait scale,
 * which AbstractDurationColumn.refreshModel looks up from the view's session and applies to the
 * column's button panel.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.backend.model.TimeScaleConfig;
import com.zendeno.backend.model.timing.TimeScale;
import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.monitorusage.MonitorUsageView;

/**
 * Represents the wait duration.
 */
public class WaitDurationColumn extends AbstractDurationColumn {

    public WaitDurationColumn(MonitorUsageView view) {
        super(FrontendMessages.getMessage("wait.duration.column"), view);
    }

        /** {@inheritDoc} */
    @Override
    public Object extractValue(MonitorGroup group) {
        return group.getWaitDuration();
    }

    @Override
    protected TimeScale timingOf(TimeScaleConfig session) {
        return session.getWaitScale();
    }
}
