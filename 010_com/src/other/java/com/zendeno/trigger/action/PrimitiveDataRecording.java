/*
 * Offers three choices for primitive data recording, each with a key, a localized radio-button
 * label and, for DEFAULT only, a help text; the options framework reads them through getKey,
 * toString, getDescription and getAllValues.
 */
package com.zendeno.trigger.action;

import com.welneria.framework.options.DescribedOption;
import com.welneria.framework.options.KeyedOption;
import com.zendeno.backend.MessageBundle;

public enum PrimitiveDataRecording implements DescribedOption, KeyedOption {
    DEFAULT("default", MessageBundle.getMessage("primitive.data.recording.default.radio"), MessageBundle.getText("primitive.data.recording.default", "Primitive data recording will be performed depending on the type of the JVM.<p>For IBM JVMs, it is off by default, because the overhead of primitive data recording is high. For all other JVMs, it is on by default, including Oracle HotSpot JVMs.</p>")),
    /**
     * TRUE and FALSE carry no help text, so getDescription returns null for them.
     */
    TRUE("true", MessageBundle.getMessage("primitive.data.recording.true.radio"), null),
    FALSE("false", MessageBundle.getMessage("primitive.data.recording.false.radio"), null);

    private final String key;
    private final String label;
    private final String help;

    PrimitiveDataRecording(String key, String label, String help) {
        this.key = key;
        this.label = label;
        this.help = help;
    }

    @Override
    public String getKey() {
        return key;
    }

    public PrimitiveDataRecording[] getValues() {
        // values() builds a new array on every call, so callers may change the returned array
        // without affecting the enum.
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getDescription() {
        return help;
    }

    @Override
    public Enum[] getAllValues() {
        return getValues();
    }
}
