/*
 * Lists the scales a size value can be shown in: an automatic choice, mixed units, or a fixed MB,
 * kB or byte scale. Each constant carries a key, a code, a label and an optional description. As a
 * ScaleOption it reports its kind as SIZE and whether it is the automatic one, and
 * nextSmallerScale links the fixed scales from MB down to bytes.
 */
package com.zendeno.display.units;

import com.welneria.framework.listener.CodeMatchable;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum SizeScale implements Describable, NamedEnum, CodeMatchable, ScaleOption {
    AUTOMATIC("auto", "1", MessageBundle.getMessage("scale.automatic"), MessageBundle.getText("size.scale.automatic", "Depending on the values, sizes are displayed in MB, kB or bytes, in such a way that 3 significant digits are retained.")),
    /**
     * Codes do not follow declaration order: MIXED_UNITS is listed second but has code "5", so
     * lookups have to go through matchesCode rather than ordinal position.
     */
    MIXED_UNITS("mixed", "5", MessageBundle.getMessage("scale.mixed.units"), null),
    MEGABYTES("MB", "2", "MB", null),
    KILOBYTES("kB", "3", "kB", null),
    BYTES("bytes", "4", com.zendeno.core.CoreMessages.getString("size.scale.bytes"), null);

    private final String key;
    private final String code;
    private final String label;
    private final String description;

    SizeScale(String key, String code, String label, String description) {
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


    public SizeScale[] getAllScales() {
        return SizeScale.values();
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
        // Steps one fixed scale down, MEGABYTES to KILOBYTES to BYTES. BYTES, AUTOMATIC and
        // MIXED_UNITS have no smaller scale and return null.
        switch(this) {
            case MEGABYTES:
                return KILOBYTES;
            case KILOBYTES:
                return BYTES;
            default:
                return null;
        }
    }

    @Override
    public boolean isAutomatic() {
        return this == AUTOMATIC;
    }

    @Override
    public ScaleKind getScaleKind() {
        return ScaleKind.SIZE;
    }

    @Override
    public Enum[] getValues() {
        return getAllScales();
    }
}
