/*
 * Event that names one item and keeps the object that raised it as its source.
 */
package com.zendeno.session;

import java.util.EventObject;

public class ItemEvent extends EventObject {
    private String name;

    public ItemEvent(Object obj, String str) {
        super(obj);
        this.name = str;
    }

    public String getName() {
        return this.name;
    }
}
