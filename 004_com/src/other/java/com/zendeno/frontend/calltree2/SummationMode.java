/*
 * Two ways of summing hot spot values, each with a key, a localized description and
 * constant-specific choices: SELF always picks the self text and names, TOTAL the total ones.
 * fromKey maps a stored key back to a constant.
 */
package com.zendeno.frontend.calltree2;

import static com.zendeno.frontend.FrontendMessages.message;

import com.welneria.framework.model.DescribedItem;
import com.welneria.framework.model.LabeledItem;

public enum SummationMode implements LabeledItem, DescribedItem
{
    SELF("self", message("value.summation.mode.self",
            "This is the default option and is preferable in most situations. " +
            "Hot spots are calculated based on their cumulated self value, " +
            "excluding calls to other recorded methods.")) {
        @Override
        public String chooseText(String self, String total)
        {
            return self;
        }

        @Override
        public String chooseValue(HotSpotType hotSpotType, boolean plural)
        {
            // plural selects the plural form of the self name from the hot spot type.
            return plural ? hotSpotType.getSelfPluralName() : hotSpotType.getSelfName();
        }
    },
    TOTAL("total", message("value.summation.mode.total",
            "With this option, hot spots will be calculated based on the total value " +
            "that you see in the call tree. Methods near the top of the call stack " +
            "will always be the top hot spots.")) {
        @Override
        public String chooseText(String self, String total)
        {
            return total;
        }

        @Override
        public String chooseValue(HotSpotType hotSpotType, boolean plural)
        {
            // plural selects the plural form of the total name from the hot spot type.
            return plural ? hotSpotType.getTotalPluralName() : hotSpotType.getTotalName();
        }
    };

    private String key;
    private String description;

    SummationMode(String key, String description)
    {
        this.key = key;
        this.description = description;
    }

    @Override
    public String getName()
    {
        return key;
    }

    public abstract String chooseText(String self, String total);

    public abstract String chooseValue(HotSpotType hotSpotType, boolean plural);

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * A null key defaults to SELF, while an unknown key returns null; matching is case-sensitive,
     * so "total" gives TOTAL but "Total" gives null.
     */
    public static SummationMode fromKey(String key)
    {
        if (key == null)
            return SELF;
        for (SummationMode mode : values()) {
            if (mode.getName().equals(key))
                return mode;
        }
        return null;
    }
}
