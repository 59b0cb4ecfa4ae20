/*
 * Holds a value summation and an unprofiled class handling, together with the hot spot type that
 * is used only for the text form. equals and hashCode compare only summation and handling, so
 * settings that differ only in type are equal. The one-argument constructor gives SELF with
 * SEPARATE.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.config.tree.UnprofiledClassesHandling;
import com.zendeno.frontend.FrontendMessages;

public class HotSpotSetting
{
    private ValueSummation summation;
    private UnprofiledClassesHandling unprofiledHandling;
    private HotSpotType type;

    public HotSpotSetting(ValueSummation summation, UnprofiledClassesHandling unprofiledHandling, HotSpotType type)
    {
        this.summation = summation;
        this.unprofiledHandling = unprofiledHandling;
        this.type = type;
    }

    public HotSpotSetting(HotSpotType type)
    {
        this(ValueSummation.SELF, UnprofiledClassesHandling.SEPARATE, type);
    }

    public ValueSummation getSummation()
    {
        return summation;
    }

    public UnprofiledClassesHandling getUnprofiledHandling()
    {
        return unprofiledHandling;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        HotSpotSetting that = (HotSpotSetting) o;

        if (summation != that.summation)
            return false;
        if (unprofiledHandling != that.unprofiledHandling)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Example: the hash is 31 times the summation's hash plus the handling's hash, leaving the
        // type out to match equals.
        return 31 * summation.hashCode() + unprofiledHandling.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(summation.getDescription(type, true));
        // Only ADD_TO_CALLING_CLASS appends a comma and the only.profiled message; SEPARATE leaves
        // the summation description alone.
        if (unprofiledHandling == UnprofiledClassesHandling.ADD_TO_CALLING_CLASS)
        {
            builder.append(", ");
            builder.append(FrontendMessages.getMessage("only.profiled"));
        }
        return builder.toString();
    }
}
