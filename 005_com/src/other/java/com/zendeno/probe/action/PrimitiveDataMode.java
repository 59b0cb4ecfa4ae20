/*
 * Offers three choices for primitive data recording in heap dumps. Each has a key string, a
 * localized label that toString returns, and a description. Describable and NamedEnum let the
 * framework list the constants and show them by label.
 */
package com.zendeno.probe.action;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

public enum PrimitiveDataMode implements Describable, NamedEnum
{
    /**
     * Only DEFAULT has a description: a localized text with a built-in HTML fallback explaining
     * that the behaviour depends on the JVM type.
     */
    DEFAULT("default", MessageBundle.getMessage("primitive.data.recording.default"),
                 MessageBundle.getText("primitive.data.recording.default",
                        "Primitive data recording will be performed depending on the type of the JVM." +
                        "<p>For IBM JVMs, it is off by default, because the overhead of primitive data recording " +
                        "is high. For all other JVMs, it is on by default, including Oracle HotSpot JVMs.</p>")),
    /**
     * TRUE and FALSE have no description, so describe() returns null for them.
     */
    TRUE("true", MessageBundle.getMessage("primitive.data.recording.true"), null),
    FALSE("false", MessageBundle.getMessage("primitive.data.recording.false"), null);
    
    /**
     * The key strings are "default", "true" and "false", and getKey returns them for NamedEnum.
     */
    private final String key;
    private final String label;
    private final String description;

    private PrimitiveDataMode(String key, String label, String description)
    {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * values() makes a new array on each call, so a caller can change the returned array without
     * affecting other callers.
     */
    public PrimitiveDataMode[] allValues()
    {
        return values();
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public String describe()
    {
        return description;
    }

    @Override
    public Enum[] getEnumValues()
    {
        return allValues();
    }
}
