/*
 * Holds one hot spot calculation setting, a summation mode plus the handling of unprofiled
 * classes, together with the hot spot type that is used only to label it.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.frontend.bookmarks.CommonMessages;

public class HotSpotConfig {
    private SummationMode mode;
    private UnprofiledHandling filter;
    private HotSpotType type;

    public HotSpotConfig(SummationMode mode, UnprofiledHandling filter, HotSpotType type) {
        this.mode = mode;
        this.filter = filter;
        this.type = type;
    }

    public HotSpotConfig(HotSpotType type) {
        // Defaults to self values with unprofiled classes kept separate.
        this(SummationMode.SELF, UnprofiledHandling.SEPARATE, type);
    }

    public SummationMode getMode() {
        return mode;
    }

    public UnprofiledHandling getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HotSpotConfig that = (HotSpotConfig) o;

        // The type is left out, so configs differing only in type are equal and hash alike.
        return mode == that.mode && filter == that.filter;
    }

    @Override
    public int hashCode() {
        return 31 * mode.hashCode() + filter.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(mode.getColumnName(type, true));
        // Only the add-to-calling-class handling adds the profiled-only suffix to the column name.
        if (filter == UnprofiledHandling.ADD_TO_CALLING_CLASS) {
            result.append(", ");
            result.append(CommonMessages.getString("only.profiled"));
        }
        return result.toString();
    }
}
