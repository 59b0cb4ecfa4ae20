/*
 * Table row that wraps one BaseProbeEvent for a MonitorTableModel and exports it under the element
 * name event.
 */
package com.zendeno.frontend.events;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelAdapter;

public class ProbeEventRow extends TableModelAdapter {
    public ProbeEventRow(BaseProbeEvent event, MonitorTableModel model) {
        super(event, model);
    }

    public BaseProbeEvent getEvent() {
        return (BaseProbeEvent) super.getData();
    }

    /**
     * Two rows are equal only when they wrap the very same event object, not merely events that
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ProbeEventRow && ((ProbeEventRow) obj).getEvent() == this.getEvent());
    }

    @Override
    public String getElementName() {
        return "event";
    }

    @Override
    public Object getData() {
        return this.getEvent();
    }
}
