/*
 * Lists the two time measures a view can show, wall-clock elapsed time and estimated CPU time,
 * each with a key, a numeric id, a localized display name and an HTML description. The NamedEnum
 * and EnumValuesProvider methods expose the key, the id and all constants, so generic settings
 * code can list and store the choice. toString yields the display name for lists shown to the
 * user.
 */
package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.DisplayName;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.EnumValuesProvider;
import com.welneria.framework.listener.NamedEnum;

@DisplayName(value="TIME_TYPE")
public enum TimeType implements Describable, NamedEnum,
        EnumValuesProvider {
    /**
     * getId returns 1 for ELAPSED and 2 for ESTIMATED_CPU, and getKey returns elapsed and cpu.
     */
    ELAPSED("elapsed", 1, com.zendeno.core.CoreMessages.getString("time.type.elapsed"), com.zendeno.core.CoreMessages.text("time.type.elapsed", "With this setting, the wall clock time difference between method entry and method exit will be shown.<p>By default, the thread state selector is set to \"Runnable\" setting, so the other thread states are not included in the displayed times. To see wall clock times, you have to select the \"All thread states\" setting.</p>")),
    ESTIMATED_CPU("cpu", 2, com.zendeno.core.CoreMessages.getString("time.type.estimated.cpu"), com.zendeno.core.CoreMessages.text("time.type.estimated.cpu", "With this setting, the CPU time used between method entry and method exit will be shown.<p>The system usually supplies CPU times with a 10&#160;ms resolution. This data is used to calculate the estimated CPU times.</p><p>Estimated CPU times are not available when sampling is used or for virtual threads.</p>"));

    private String key;

    private int id;

    private String displayName;

    private String description;

    private TimeType(String key, int id, String displayName, String description) {
        this.key = key;
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public TimeType[] getTypedValues() {
        return values();
    }

    /**
     * Returns the same array as getTypedValues, which values() builds afresh on each call, through
     * the raw Enum array type the interface asks for.
     */
    @Override
    public Enum[] getValues() {
        return getTypedValues();
    }
}
