/*
 * Lists the timer kinds, unlimited and limited, each with a stored key and a localized label
 * resolved once at class initialization; toString shows the label.
 */
package com.zendeno.agent.timers;

import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

public enum TimerType implements KeyedEnum {
    UNLIMITED(MessageBundle.getMessage("timer.type.unlimited.radio"), "unlimited"),
    LIMITED(MessageBundle.getMessage("timer.type.limited.radio"), "limited");

    private final String label;
    private final String key;

    /**
     * Scans the constants in declaration order and returns the first whose key equals the given
     * one. A null or unknown key yields fallback, which may itself be null.
     */
    public static TimerType findByKey(String key, TimerType fallback) {
        for (TimerType timerType : values()) {
            if (timerType.getKey().equals(key)) {
                return timerType;
            }
        }
        return fallback;
    }

    TimerType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public TimerType[] allValues() {
        return values();
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
