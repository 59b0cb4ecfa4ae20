/*
 * Column showing each MonitorGroup's block duration. Its time scale is the config's block scale,
 * which AbstractDurationColumn.refreshModel looks up from the view's session and applies to the
 * column's button panel.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.backend.model.TimeScaleConfig;
import com.zendeno.backend.model.timing.TimeScale;
import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.monitorusage.MonitorUsageView;

/** Represents the block duration. */
public class BlockDurationColumn extends AbstractDurationColumn {

    public BlockDurationColumn(MonitorUsageView view) {
        super(FrontendMessages.getMessage("block.duration.column"), view);
    }

    @Override
    public Object extractValue(MonitorGroup group) {
        return group.getBlockDuration();
    }

    @Override
    protected TimeScale timingOf(TimeScaleConfig session) {
        return session.getBlockScale();
    }
}
