/*
 * Enumerates the units for showing frequencies: an automatic choice, mixed units, and the fixed
 * units Hz, kHz and MHz. Besides key, label and description, it implements Scale by reporting
 * ScaleKind.FREQUENCY, whether it is automatic, and the next smaller fixed unit. The fixed units
 * use their unit symbols as both key and label, without localization. AUTOMATIC and MIXED_UNITS
 * take their labels from MessageBundle.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.display.units.ScaleKind;
import com.zendeno.backend.MessageBundle;

public enum FrequencyScale implements DescribedEnum, KeyedEnum, Scale {
    AUTOMATIC("auto", MessageBundle.getMessage("scale.automatic.radio"), MessageBundle.getText("frequency.scale.automatic", "Depending on the values, frequencies are displayed in Hz, kHz, MHz or GHz, in such a way that three significant digits are retained.")),
    MIXED_UNITS("mixed", MessageBundle.getMessage("scale.mixed.units.radio"), null),
    HERTZ("Hz", "Hz", null),
    KILOHERTZ("kHz", "kHz", null),
    MEGAHERTZ("MHz", "MHz", null);

    private final String key;
    private final String label;
    private final String description;

    FrequencyScale(String key, String label, String description) {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    public FrequencyScale[] allValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Steps down one fixed unit: MEGAHERTZ gives KILOHERTZ and KILOHERTZ gives HERTZ. HERTZ,
     * AUTOMATIC and MIXED_UNITS give null, which ends any further descent.
     */
    @Override
    public Scale nextSmallerScale() {
        switch (this) {
            case KILOHERTZ:
                return HERTZ;
            case MEGAHERTZ:
                return KILOHERTZ;
            default:
                return null;
        }
    }

    @Override
    public boolean isAutomatic() {
        return this == AUTOMATIC;
    }

    @Override
    public ScaleKind getKind() {
        return ScaleKind.FREQUENCY;
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
