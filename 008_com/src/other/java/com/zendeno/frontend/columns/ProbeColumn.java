package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.frontend.table.DataColumn;

/**
 * Base class for table columns that represents one value of a {@link BaseProbeEvent}.
 */
public abstract class ProbeColumn extends DataColumn<BaseProbeEvent> {
    /**
     * Name is the header text shown for the column.
     */
    protected ProbeColumn(String name) {
        super(name);
    }
}
