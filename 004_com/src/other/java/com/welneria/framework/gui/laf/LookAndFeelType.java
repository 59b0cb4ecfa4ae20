/*
 * Lists the look and feel choices, each with a localized label, a short id, an optional Swing look
 * and feel class name and an optional description. AUTO has no class name, and only AUTO has a
 * description. getSupportedTypes picks between two static sets by operating system. getValues and
 * getEnumValues return every declared constant.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.util.EnumValuesProvider;
import com.welneria.framework.util.LabeledItem;
import com.install4j.api.Util;

import java.util.EnumSet;

/**
 * Enumeration of supported look and feel types.
 */
public enum LookAndFeelType implements LabeledItem, EnumValuesProvider
{
    /**
     * The description is fetched with the same message key as the label, plus an English text as
     * the second argument.
     */
    AUTO(Messages.getString("look.and.feel.type.auto"), "auto", null, Messages.getString("look.and.feel.type.auto",
            "Depending on the system look and feel, either the light or the dark theme is selected automatically.")),
    LIGHT(Messages.getString("look.and.feel.type.light"), "light",
            "com.intellij.ide.ui.laf.IntelliJLaf", null),
    DARCULA(Messages.getString("look.and.feel.type.dark"), "dark",
            "com.intellij.ide.ui.laf.darcula.DarculaLaf", null);

    /**
     * Both sets are built once. Each holds all three declared constants, so a caller receives the
     * same members on every platform.
     */
    private static final EnumSet<LookAndFeelType> ALL_TYPES = EnumSet.allOf(LookAndFeelType.class);
    private static final EnumSet<LookAndFeelType> PORTABLE_TYPES = EnumSet.of(AUTO, LIGHT, DARCULA);

    /** The LAF types that are supported in the current environment. */
    public static EnumSet<LookAndFeelType> getSupportedTypes()
    {
        // Windows and macOS get ALL_TYPES, and every other system gets PORTABLE_TYPES. The sets
        // are shared static instances, so changing the returned set changes it for later callers.
        return Util.isWindows() || Util.isMacOS() ? ALL_TYPES : PORTABLE_TYPES;
    }

    private String displayName;
    private String id;
    private String className;
    private String description;

    private LookAndFeelType(String displayName, String id, String className, String description)
    {
        this.displayName = displayName;
        this.id = id;
        this.className = className;
        this.description = description;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Returns a fresh array from values(). getEnumValues forwards here to meet EnumValuesProvider.
     */
    public LookAndFeelType[] getValues()
    {
        return LookAndFeelType.values();
    }

    public String getClassName()
    {
        return className;
    }

    @Override
    public String toString()
    {
        return this.displayName;
    }

    @Override
    public Enum[] getEnumValues()
    {
        return getValues();
    }
}
