package com.zendeno.display.units;

import com.zendeno.views.options.FrequencyScale;

import org.jdom2.Element;

/**
 * The kinds of scales the views offer. Each kind has the key it is stored under and a default
 * option, and writes and reads its options by their keys.
 */
public enum ScaleKind {
    TIME("time", TimeScale.AUTOMATIC),
    SIZE("size", SizeScale.AUTOMATIC),
    FREQUENCY("frequency", FrequencyScale.AUTOMATIC);

    private final String key;
    private final ScaleOption defaultOption;

    ScaleKind(String key, ScaleOption defaultOption) {
        this.key = key;
        this.defaultOption = defaultOption;
    }

    public String getKey() {
        return key;
    }

    public ScaleOption getDefaultOption() {
        return defaultOption;
    }

    public void writeScale(Element e, String attribute, ScaleOption option) {
        e.setAttribute(attribute, option.getKey());
    }

    /** The option stored under the attribute; a missing or unknown value gives the default option. */
    public ScaleOption readScale(Element e, String attribute) {
        String stored = e.getAttributeValue(attribute);
        if (stored != null) {
            for (Enum value : defaultOption.getValues()) {
                ScaleOption option = (ScaleOption)value;
                if (stored.equals(option.getKey())) {
                    return option;
                }
            }
        }
        return defaultOption;
    }

    public static ScaleKind findByKey(String key) {
        for (ScaleKind kind : values()) {
            if (kind.key.equals(key)) {
                return kind;
            }
        }
        return null;
    }
}
