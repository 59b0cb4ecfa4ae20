package com.app.ui;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * Enum-like type built on Enum_, with constants YES and NO that carry a display label. values,
 * valueOf and registration of the constants with Enum_ stand in for what a language enum provides.
 */
public final class YesNoOption extends Enum_<YesNoOption>
{
    public static final YesNoOption YES = new YesNoOption("YES", 0, "Yes");
    public static final YesNoOption NO = new YesNoOption("NO", 1, "No");
    private static final YesNoOption[] VALUES = {YES, NO};

    public String toString()
    {
        // Returns the display label ("Yes" or "No"), not the constant name.
        return label;
    }

    private String label;

    private YesNoOption(String name, int ordinal, String label)
    {
        super(name, ordinal);
        this.label = label;
    }

    public static final YesNoOption[] values()
    {
        // Returns a copy so callers cannot change the shared constant array.
        return (YesNoOption[]) VALUES.clone();
    }

    public static YesNoOption valueOf(String name)
    {
        Class _enumClass;
        // Caches the class lazily, taking it from the component type of an empty YesNoOption
        // array.
        if ((_enumClass = enumClass) == null) _enumClass = enumClass = new YesNoOption[0].getClass().getComponentType();
        return (YesNoOption) Enum_.valueOf(_enumClass, name);
    }

    static Class enumClass;
    /**
     * Runs after YES, NO and VALUES are assigned because static initializers run in text order, so
     * values() is already complete when the constants are registered.
     */
    static
    {
        Class _enumClass;
        if ((_enumClass = enumClass) == null) _enumClass = enumClass = new YesNoOption[0].getClass().getComponentType();
        Enum_.setEnumConstants(_enumClass, values());
    }
}
