/*
 * Three fixed open/closed choices for a time line state option. Each constant pairs a display
 * text, which toString returns, with flags saying whether open events, closed events, or both
 * pass.
 */
package com.zendeno.frontend.probetimeline;

import com.zendeno.frontend.views.common.timeline.StateOption;

public enum EventStateFilter implements StateOption {
    /**
     * ALL is the only constant with both flags set.
     */
    ALL("Both open and closed", true, true),
    OPEN("Open only", true, false),
    CLOSED("Closed only", false, true);

    private String description;
    private boolean includesOpen;
    private boolean includesClosed;

    private EventStateFilter(String description, boolean open, boolean closed) {
        this.description = description;
        this.includesOpen = open;
        this.includesClosed = closed;
    }

    @Override
    public boolean includesOpen() {
        return this.includesOpen;
    }

    @Override
    public boolean includesClosed() {
        return this.includesClosed;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
