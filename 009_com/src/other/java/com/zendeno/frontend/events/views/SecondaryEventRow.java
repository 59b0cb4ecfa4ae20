/*
 * Table row for a secondary event, added as a child of its primary event's row, with a fixed
 * tooltip key.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.agent.probe.event.SecondaryEvent;

public class SecondaryEventRow extends EventRow {

    public SecondaryEventRow(SecondaryEvent secondaryEvent, ProbeEventTable eventListModel) {
        super(secondaryEvent, eventListModel);
    }

    @Override
    public String getTooltip() {
        return "secondaryEvent";
    }

}
