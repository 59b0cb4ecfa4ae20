/*
 * Event carrying one string value beside its source, handed to filter listeners.
 */
package com.zendeno.settings;

import java.util.EventObject;

public class FilterEvent extends EventObject {

    private String value;

    public FilterEvent(Object source, String value) {
        super(source);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
