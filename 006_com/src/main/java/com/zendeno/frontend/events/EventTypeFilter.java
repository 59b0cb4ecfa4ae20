/*
 * Filter-bar entry pairing a display label, which toString returns, with the type code that
 * EventTable compares against; code 0 means all types.
 */
package com.zendeno.frontend.events;

import com.zendeno.frontend.ui.FilterItem;

public class EventTypeFilter implements FilterItem {
    private String label;
    private int typeCode;

    EventTypeFilter(String label, int typeCode) {
        this.label = label;
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    @Override
    public String toString() {
        return label;
    }
}
