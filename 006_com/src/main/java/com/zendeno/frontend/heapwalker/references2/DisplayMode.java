/*
 * Two modes for the cumulated reference view, each pairing a display label with the
 * ReferenceResultType sent in the request. toString returns the label for display, and
 * getProtocolValue supplies the type for the protocol.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.comm.c.request.ReferenceResultType;

public enum DisplayMode {
    SHOW_REFERENCED("Show counts and sizes of referenced objects", ReferenceResultType.REFERENCED),
    SHOW_HOLDERS("Show counts and sizes of reference holders", ReferenceResultType.HOLDERS)
    ;

    private String label;
    private ReferenceResultType protocolValue;

    private DisplayMode(String label, ReferenceResultType protocolValue) {
        this.label = label;
        this.protocolValue = protocolValue;
    }

    public ReferenceResultType getProtocolValue() {
        return protocolValue;
    }

    public String toString() {
        return label;
    }
}
