/*
 * Defines seconds, minutes and hours. Each has a display label for toString and a one-letter
 * symbol that serves as its identifier and as the lookup key for fromSymbol.
 */
package com.zendeno.trigger;

import com.welneria.framework.util.EnumValuesProvider;
import com.zendeno.backend.MessageBundle;

/**
 * Enumeration of time units.
 */
public enum TimeUnit2 implements EnumValuesProvider {
    SECONDS(MessageBundle.getMessage("trigger.time.unit.seconds"), "s"),//$NON-NLS-1$//$NON-NLS-2$
    MINUTES(MessageBundle.getMessage("trigger.time.unit.minutes"), "m"),//$NON-NLS-1$//$NON-NLS-2$
    HOURS(MessageBundle.getMessage("trigger.time.unit.hours"), "h");//$NON-NLS-1$//$NON-NLS-2$

    private String label;
    private String symbol;


    /**
     * Scans the constants in declaration order and returns the first whose symbol equals the
     * argument, otherwise the given default; for example fromSymbol("m", SECONDS) gives MINUTES,
     * while "x" or null gives SECONDS.
     */
    public static TimeUnit2 fromSymbol(String symbol, TimeUnit2 defaultTimeUnit) {
        for (TimeUnit2 timeUnit : values()) {
            if (timeUnit.getIdentifier().equals(symbol)) {
                return timeUnit;
            }
        }
        return defaultTimeUnit;
    }


    private TimeUnit2(String label, String symbol) {
        this.label = label;
        this.symbol = symbol;
    }


    @Override
    public String getIdentifier() {
        return symbol;
    }


    public TimeUnit2[] getValues() {
        return values();
    }


    @Override
    public String toString() {
        return label;
    }


    @Override
    public Enum[] getEnumValues() {
        return getValues();
    }
}
