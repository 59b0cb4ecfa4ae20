/*
 * Duration column titled from the wait duration message. Each cell shows the entry's max time, and
 * each refresh sets the renderer's unit from the waiting scale in the owning view's statistics
 * settings.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.core.data.MonitorUsageEntry;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.usage.UsageView;
import com.zendeno.view.settings.MonitorStatisticsSettings;
import com.zendeno.display.units.TimeScale;

public class WaitDurationColumn extends DurationColumnBase {
    public WaitDurationColumn(UsageView table) {
        super(MonitorMessages.getMessage("wait.duration.column"), table);
    }

    @Override
    public Object getValue(MonitorUsageEntry entry) {
        return entry.getMaxTime();
    }

    @Override
    protected TimeScale selectMetric(MonitorStatisticsSettings settings) {
        return settings.getWaitingScale();
    }
}
