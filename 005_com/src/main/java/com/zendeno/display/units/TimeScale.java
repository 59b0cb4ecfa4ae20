/*
 * Lists the scales a time value can be shown in: automatic, mixed units, or a fixed seconds,
 * milliseconds or microseconds scale. Each constant holds a key, a code, a display label and, for
 * AUTOMATIC only, a description. As a ScaleOption it reports the TIME kind, whether it is
 * automatic, and the next finer fixed scale.
 */
package com.zendeno.display.units;

import com.welneria.framework.listener.CodeMatchable;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum TimeScale implements Describable, NamedEnum, CodeMatchable, ScaleOption {
    AUTOMATIC("auto", "1", MessageBundle.getMessage("scale.automatic"), MessageBundle.getText("time.scale.automatic", "Depending on the values, times are displayed in s, ms or µs, in such a way that 3 significant digits are retained.")),
    MIXED_UNITS("mixed", "5", MessageBundle.getMessage("scale.mixed.units"), null),
    SECONDS("s", "2", "s", null),
    MILLISECONDS("ms", "3", "ms", null),
    /**
     * The key "micros" differs from the label "µs", so only the label carries the non-ASCII sign.
     */
    MICROSECONDS("micros", "4", "µs", null);

    private final String key;
    private final String code;
    private final String label;
    private final String description;

    TimeScale(String key, String code, String label, String description) {
        this.key = key;
        this.code = code;
        this.label = label;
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


    public TimeScale[] getAllScales() {
        return TimeScale.values();
    }

    @Override
    public boolean matchesCode(String code) {
        return this.code != null && Objects.equals(this.code, code);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public ScaleOption nextSmallerScale() {
        // Walks SECONDS to MILLISECONDS to MICROSECONDS. MICROSECONDS and both non-fixed scales
        // return null, which ends any descent.
        switch(this) {
            case SECONDS:
                return MILLISECONDS;
            case MILLISECONDS:
                return MICROSECONDS;
            default:
                return null;
        }
    }

    @Override
    public boolean isAutomatic() {
        // An identity check is enough because enum constants are singletons.
        return this == AUTOMATIC;
    }

    @Override
    public ScaleKind getScaleKind() {
        return ScaleKind.TIME;
    }

    @Override
    public Enum[] getValues() {
        return getAllScales();
    }
}
