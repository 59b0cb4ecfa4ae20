/*
 * A call tree root node that also carries the number of events counted while building it;
 * EventCountTask fills it in.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.core.model.CallTreeNode2;

public class EventCountHolder extends CallTreeNode2 {
    private long eventCount;
    public EventCountHolder() {
        super(0L, (short) 0);
    }
    
    public long getEventCount() {
        return eventCount;
    }
    public void setEventCount(long value) {
        eventCount = value;
    }
}
