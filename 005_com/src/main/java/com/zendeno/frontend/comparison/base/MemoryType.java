/*
 * Defines the two memory kinds a comparison can target, each pairing a localized display name with
 * a fixed lowercase key. getLabel returns the key, which fromKey matches, while getDisplayName and
 * toString give the localized text.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.listener.Labeled;
import com.zendeno.frontend.FrontendMessages;

/**
 * This enum contains various memory types.
 */
public enum MemoryType implements Labeled {
    /*
     * Enum instances
     */
    HEAP         (FrontendMessages.getMessage("memory.type.heap"), "heap"),
    NON_HEAP     (FrontendMessages.getMessage("memory.type.non.heap"), "nonheap");
    
    /*
     * static access methods
     */
    public static MemoryType fromKey(String key) {
        // A missing key falls back to HEAP. A non-null key that matches no constant yields null,
        // which MemoryTypePage reports as an error.
        if (key == null) {
            return HEAP;
        }
        
        for (MemoryType memoryType : values()) {
            // Matching is exact and case-sensitive against the key: "nonheap" gives NON_HEAP, but
            // "NonHeap" or the display name gives null.
            if (memoryType.getLabel().equals(key)) {
                return memoryType;
            }
        }
        return null;
    }
    
    /*
     * fields
     */
    private final String label;
    private final String key;
    
    private MemoryType(String label, String key) {
        this.label = label;
        this.key = key;
    }
    
    public String getDisplayName() {
        return label;
    }
    
    @Override
    public String getLabel() {
        return key;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
