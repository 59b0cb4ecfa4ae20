package com.zendeno.agent.gc.messages;

/**
 * The value of one VM flag and where it was set (default, command line, ergonomic ...).
 */
public class FlagValue {
    private final Object value;
    private final String origin;

    public FlagValue(Object value, String origin) {
        this.value = value;
        this.origin = origin;
    }

    public Object getValue() {
        return value;
    }

    public String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return value + " (" + origin + ")";
    }
}
