/*
 * Three time units, each pairing a localized display name with a one-letter suffix that serves as
 * its key. fromSuffix maps stored suffixes back to units.
 */
package com.zendeno.trigger;

import com.welneria.framework.beans.KeyedEnum;
import com.zendeno.model.Messages;

public enum TimeUnit2 implements KeyedEnum {

    SECONDS(Messages.getString("trigger.time.unit.seconds"), "s"),
    MINUTES(Messages.getString("trigger.time.unit.minutes"), "m"),
    HOURS(Messages.getString("trigger.time.unit.hours"),     "h");

    private final String displayName, suffix;

    /**
     * The match on the suffix is exact and case-sensitive: "m" gives MINUTES, while "M", "d" or
     * null gives defaultValue, which may itself be null.
     */
    public static TimeUnit2 fromSuffix(String suffix, TimeUnit2 defaultValue) {
        for (TimeUnit2 tu : values()) {
            if (tu.getKey().equals(suffix))
                return tu;
        }
        return defaultValue;
    }

    private TimeUnit2(String displayName, String suffix) {
        this.displayName = displayName;
        this.suffix = suffix;
    }

    @Override
    public String getKey() {
        return suffix;
    }

    public TimeUnit2[] allValues() {
        return TimeUnit2.values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
