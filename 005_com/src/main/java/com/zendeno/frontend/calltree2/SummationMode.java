/*
 * Lists the two ways hot spots are summed, self and total, each with a key string and an HTML
 * description. Each constant picks between a self variant and a total variant. choose returns one
 * of two given strings, and getColumnName takes the matching column label from the hot-spot type
 * in a times form or a plain form. forKey maps a key back to its constant.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.filedialog.Keyed;
import com.zendeno.frontend.bookmarks.CommonMessages;

public enum SummationMode implements Describable, Keyed {

    /**
     * Self time, excluding calls to successors.
     */
    SELF("self", CommonMessages.getHtml("value.summation.mode.self", "This is the default option and is preferable in most situations. Hot spots are calculated based on their cumulated self value, excluding calls to other recorded methods.")) {
        @Override
        public String choose(String self, String total) {
            return self;
        }

        @Override
        public String getColumnName(HotSpotType hotSpotType, boolean time) {
            return time ? hotSpotType.getSelfTimesLabel() : hotSpotType.getSelfLabel();
        }
    },

    /**
     * Total time
     */
    TOTAL("total", CommonMessages.getHtml("value.summation.mode.total", "With this option, hot spots will be calculated based on the total value that you see in the call tree. Methods near the top of the call stack will always be the top hot spots.")) {
        @Override
        public String choose(String self, String total) {
            return total;
        }

        @Override
        public String getColumnName(HotSpotType hotSpotType, boolean time) {
            return time ? hotSpotType.getTotalTimesLabel() : hotSpotType.getTotalLabel();
        }
    };


    /**
     * Returned as the key by getKey and compared in forKey.
     */
    private final String label;
    private final String description;

    SummationMode(String label, String description) {
        this.label = label;
        this.description = description;
    }

    @Override
    public String getKey() {
        return label;
    }

    /**
     * SELF returns the self argument and TOTAL returns the total argument.
     */
    public abstract String choose(String self, String total);

    /**
     * With time set to true the times label is used; otherwise the plain label is used.
     */
    public abstract String getColumnName(HotSpotType hotSpotType, boolean time);

    @Override
    public String describe() {
        return description;
    }

    /**
     * Null maps to the default SELF, and a key that matches no constant returns null. For example,
     * "total" gives TOTAL and "x" gives null, and matching is case-sensitive.
     */
    public static SummationMode forKey(String labelText) {
        if (labelText == null) {
            return SELF;
        }

        for (SummationMode value : SummationMode.values()) {
            if (value.getKey().equals(labelText))
                return value;
        }

        return null;
    }

}
