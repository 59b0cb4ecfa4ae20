/*
 * Two ways of enabling triggers, each with a display label returned by toString and a trigger
 * property name. An EnumLookup built over all constants backs labels() and fromIndex.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.listener.EnumLookup;

public enum TriggerMode {
    ALL("All triggers", "enableTriggers"),
    GROUPS("Selected trigger groups", "enableTriggerGroup");

    private static EnumLookup lookup;
    private String label;
    private String triggerProperty;

    static {
        // This block runs after the constants are constructed, so values() holds both of them.
        lookup = new EnumLookup(values());
    }

    public static String[] labels() {
        return lookup.getNames();
    }

    public static TriggerMode fromIndex(int idx) {
        return (TriggerMode) lookup.get(idx);
    }

    private TriggerMode(String label, String triggerProperty) {
        this.label = label;
        this.triggerProperty = triggerProperty;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getTriggerProperty() {
        return this.triggerProperty;
    }

    /**
     * The result depends only on the flag: it pairs the boxed value with the primitive boolean
     * class.
     */
    public TypedArguments toParameter(boolean enabled) {
        return new TypedArguments(Boolean.valueOf(enabled), Boolean.TYPE);
    }
}
