/*
 * Enum of the two timer types, each pairing a display label from the message bundle with a stable
 * key. fromKey maps a stored key back to a constant, and getValues exposes all constants through
 * NamedEnum.
 */
package com.zendeno.b.j.triggers;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

public enum TimerType implements NamedEnum {
    UNLIMITED(MessageBundle.getMessage("timer.type.unlimited"), "unlimited"),
    LIMITED(MessageBundle.getMessage("timer.type.limited"), "limited");
    private final String label;
    private final String key;

    /**
     * Scans the constants in declaration order and compares keys with equals, so an unknown or
     * null key falls through to defaultValue; for example "limited" gives LIMITED and "other"
     * gives defaultValue.
     */
    public static TimerType fromKey(String key, TimerType defaultValue) {
        for (TimerType value : values()) {
            if (value.getKey().equals(key)) {
                return value;
            }
        }

        return defaultValue;
    }

    private TimerType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public TimerType[] copyValues() {
        return values();
    }

    @Override
    public Enum[] getValues() {
        return this.copyValues();
    }
}
