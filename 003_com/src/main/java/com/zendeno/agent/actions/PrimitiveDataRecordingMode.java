/*
 * Enumerates the three choices for primitive data recording. Each constant holds a stored key, a
 * localized label and an optional help text. Labels and texts come from MessageBundle once, when
 * the enum class is initialized. toString returns the label, so lists and radio groups show it
 * directly.
 */
package com.zendeno.agent.actions;

import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

public enum PrimitiveDataRecordingMode implements DescribedEnum, KeyedEnum {
    /**
     * Only DEFAULT carries a description. TRUE and FALSE pass null, so getDescription returns null
     * for them.
     */
    DEFAULT("default",
            MessageBundle.getMessage("primitive.data.recording.default.radio"),
            MessageBundle.getText("primitive.data.recording.default", "Primitive data recording will be performed depending on the type of the JVM.<p>For IBM JVMs, it is off by default, because the overhead of primitive data recording is high. For all other JVMs, it is on by default, including Oracle HotSpot JVMs.</p>")),
    TRUE("true", MessageBundle.getMessage("primitive.data.recording.true.radio"), null),
    FALSE("false", MessageBundle.getMessage("primitive.data.recording.false.radio"), null);

    private final String key;
    private final String label;
    private final String description;

    PrimitiveDataRecordingMode(String key, String label, String description) {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    public PrimitiveDataRecordingMode[] allValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * allValues hands back a fresh values() array, so a caller may change it without affecting the
     * constants.
     */
    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
