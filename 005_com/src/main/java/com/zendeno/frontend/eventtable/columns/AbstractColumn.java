/*
 * Specializes the grid column base so each subclass reads its cell values from a probe event.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class AbstractColumn extends ColumnBase<ProbeEvent> {
    protected AbstractColumn(String header) {
        super(header);
    }
}
