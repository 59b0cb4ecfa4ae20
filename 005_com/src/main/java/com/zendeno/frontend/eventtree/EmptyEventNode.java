package com.zendeno.frontend.eventtree;

import com.zendeno.core.field.accessor.EventEntry;

import java.util.Collection;

/**
 * Placeholder event node without a label and without events.
 */
public class EmptyEventNode extends EventNode {

    @Override
    public String getLabel() {
        // Overrides the cached label, so buildLabel never runs and the empty name and zero count
        // are never shown.
        return null;
    }

    @Override
    protected String getEventName() {
        return "";
    }

    @Override
    protected long getEventCount() {
        return 0;
    }

    @Override
    public void collectRecords(Collection<EventEntry> target) {
        // Do nothing.
    }
}
