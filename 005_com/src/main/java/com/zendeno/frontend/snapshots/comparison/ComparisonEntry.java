/*
 * Header item that keeps the raw value next to the string form handed to ItemDescriptor, so
 * callers can read the typed value back through getEntryValue.
 */
package com.zendeno.frontend.snapshots.comparison;

import com.zendeno.frontend.d.display.ItemDescriptor;

import javax.swing.Icon;

public class ComparisonEntry extends ItemDescriptor {

    private Object value;

    public ComparisonEntry(String title, String key, Object value, String uuid, Icon icon) {
        // value must be non-null, because its toString() is called here.
        super(title, key, value.toString(), uuid, icon);

        this.value = value;
    }

    public Object getEntryValue() {
        return value;
    }

}
