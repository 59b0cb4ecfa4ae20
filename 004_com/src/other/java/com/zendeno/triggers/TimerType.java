/*
 * Lists the two timer types. Each has a localized display name taken from MessageBundle and a
 * fixed value string, unlimited or limited. fromValue maps a value string back to a constant, and
 * toString returns the display name instead of the constant name.
 */
package com.zendeno.triggers;

import com.welneria.framework.util.EnumValuesProvider;
import com.zendeno.backend.MessageBundle;

/**
 * Enum definition for timer type
 */
public enum TimerType implements EnumValuesProvider {
    UNLIMITED(MessageBundle.getMessage("timer.type.unlimited"),"unlimited"),
    LIMITED(MessageBundle.getMessage("timer.type.limited"),"limited");

    public static TimerType fromValue(String value, TimerType defaultUnit) {
        // Matches values one by one. Null or unknown input, such as m, returns defaultUnit.
        for (TimerType unit : TimerType.values()) {
            if (unit.getValue().equals(value))
                return unit;
        }

        return defaultUnit;
    }

    private String displayName;
    private String value;

    TimerType(String displayName,String value) {
        this.displayName = displayName;
        this.value       = value;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public String getValue() {
        return value;
    }

    public TimerType[] getValues() {
        return TimerType.values();
    }

    @Override
    public Enum[] getEnumValues() {
        return getValues();
    }
}
