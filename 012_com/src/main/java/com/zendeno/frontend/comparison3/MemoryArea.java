/*
 * Two memory areas offered as a scope option, each with a display label that toString returns and
 * a key used for lookup. fromKey maps null to HEAP, a matching key to its area, and any other key
 * to null.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.comm.message.ScopeOption;

public enum MemoryArea implements ScopeOption {
    HEAP("Heap", "heap"),
    NONHEAP("Non-Heap", "nonheap");

    private String label;
    private String key;

    public static MemoryArea fromKey(String key) {
        if (key == null)
            return HEAP;

        MemoryArea[] array = MemoryArea.values();
        for (MemoryArea area : array) {
            if (area.getKey().equals(key))
                return area;
        }
        return null;
    }

    MemoryArea(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return label;
    }
}
