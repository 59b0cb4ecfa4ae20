/*
 * CPU load in percent. From each status message it takes the values of the first telemetry entry
 * of type CPU_USAGE and appends them, with the message timestamps, to its one series.
 */
package com.zendeno.core.stats;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.comm.response.TelemetryInfo;
import com.zendeno.core.model.TelemetryType;

import java.util.List;

public class CpuLoadStatistic extends AbstractStatistic {

    public CpuLoadStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.CPU_LOAD);
    }

    @Override
    public Series getDefaultSeries() {
        return CpuLoadSeries.LOAD;
    }

    @Override
    protected void initSeries() {
        addSeries( new SeriesData( this, CpuLoadSeries.LOAD));
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        List entries = message.getSessionUnits();
        // A message without session units leaves the series unchanged.
        if ( entries == null) {
            return;
        }
        int entryCount = entries.size();
        for (int i = 0; i < entryCount; i++) {
            TelemetryInfo entry = (TelemetryInfo) entries.get( i);
            if ( entry.getProbeInfo() == TelemetryType.CPU_USAGE) {
                // Extra values run parallel to the session units, so index i selects the array of
                // this entry. The break means a second CPU_USAGE entry is ignored.
                int values[] = (int[]) message.getExtraValues().get(i);
                ((SeriesData) getSeriesData( getDefaultSeries())).addValues(values, timestamps);
                break;
            }
        }
    }

    @Override
    public Unit getUnit() {
        return Unit.PERCENT;
    }
}
