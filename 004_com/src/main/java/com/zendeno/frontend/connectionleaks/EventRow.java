/*
 * Wraps one ProbeEvent as a table row whose renderer is a ConnectionGridModel, and the typed
 * getters cast the stored user object and renderer back. Equality is left to the model's
 * isSameEvent, so two rows match when the model judges their events the same rather than by object
 * identity.
 */
package com.zendeno.frontend.connectionleaks;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableRow;

public class EventRow extends TableRow {
    public EventRow(ProbeEvent event, ConnectionGridModel renderer) {
        super(event, renderer);
    }

    public ConnectionGridModel getModel() {
        return (ConnectionGridModel) super.getRenderer();
    }

    public ProbeEvent getEvent() {
        return (ProbeEvent) super.getUserObject();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventRow && getModel().isSameEvent(((EventRow) o).getEvent(), getEvent());
    }

    @Override
    public String getRowKind() {
        return "event";
    }

    @Override
    public Renderer getRenderer() {
        return getModel();
    }

    @Override
    public Object getUserObject() {
        return getEvent();
    }
}
