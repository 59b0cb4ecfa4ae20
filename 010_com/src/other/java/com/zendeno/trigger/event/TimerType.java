/*
 * Lists the two timer modes, unlimited and limited, each with a localized label shown by toString
 * and a key that fromKey maps back to the constant.
 */
package com.zendeno.trigger.event;

import com.welneria.framework.options.KeyedOption;
import com.zendeno.backend.MessageBundle;

public enum TimerType implements KeyedOption {
    UNLIMITED(MessageBundle.getMessage("timer.type.unlimited.radio"), "unlimited"),
    LIMITED(MessageBundle.getMessage("timer.type.limited.radio"), "limited");

    private final String label;
    private final String key;

    public static TimerType fromKey(String key, TimerType fallback) {
        for (TimerType timerType : values()) {
            if (timerType.getKey().equals(key))
                return timerType;
        }
        // A key that matches neither constant, null included, yields the caller's fallback instead
        // of an exception.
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

    public TimerType[] getValues() {
        return values();
    }

    @Override
    public Enum[] getAllValues() {
        return getValues();
    }
}
