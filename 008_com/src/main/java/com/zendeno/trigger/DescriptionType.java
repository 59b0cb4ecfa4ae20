package com.zendeno.trigger;

import com.common.base.option.EnumOption;

/**
 * The key is the value stored in XML; the label is only what the user sees.
 */
public enum DescriptionType implements EnumOption<DescriptionType> {
    AUTOMATIC("Automatic description", "automatic"),
    MANUAL("Manual description", "manual");

    private String label;
    private String key;

    DescriptionType(String label, String key) {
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

    @Override
    public DescriptionType[] getValues() {
        return values();
    }
}
