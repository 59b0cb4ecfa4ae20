/*
 * Table row that wraps one ProbeEvent together with its events table model. The typed getters cast
 * the stored data and model, and equality asks the model whether the two events are the same.
 */
package com.zendeno.frontend.probe.events;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.ui.views.table.TableModel;
import com.zendeno.frontend.ui.views.table.TableRow;

public class ProbeEventRow extends TableRow {
    public ProbeEventRow(ProbeEvent data, AbstractEventsTableModel eventType) {
        super(data, eventType);
    }

    public AbstractEventsTableModel getEventType() {
        return (AbstractEventsTableModel) super.getModel();
    }
    public ProbeEvent getEventData() {
        return (ProbeEvent) super.getData();
    }

    @Override
    public boolean equals(Object obj) {
        // The other row's event is passed first and this row's event second; a row of any other
        // class is never equal.
        return obj instanceof ProbeEventRow &&
                getEventType().isSameEvent(((ProbeEventRow) obj).getEventData(), getEventData());
    }
    @Override
    public String getTypeName() {
        return "event";
    }
    @Override
    public TableModel getModel() {
        return getEventType();
    }
    @Override
    public Object getData() {
        return getEventData();
    }
}
