/*
 * Lists the look-and-feel choices offered to the user, each with a display label, a name used in
 * configuration and the FlatLaf class names to load. getLafClassName picks the macOS theme class
 * only on macOS with macOS themes enabled in the given settings. AUTO carries no class names, so
 * it yields null in either case and the choice falls to the caller.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.j.Described;
import com.welneria.framework.j.Labeled;
import com.install4j.api.Util;

import java.util.EnumSet;

public enum LookAndFeelType implements Labeled, Described
{
    AUTO(
            Messages.getString("look.and.feel.type.auto.radio"),
            "auto",
            null,
            null,
            Messages.getString("look.and.feel.type.auto", "Depending on the system look and feel, either the light or the dark theme is selected automatically.")
    ),
    LIGHT(
            Messages.getString("look.and.feel.type.light.radio"),
            "light",
            "com.formdev.flatlaf.FlatIntelliJLaf",
            "com.formdev.flatlaf.themes.FlatMacLightLaf",
            null
    ),
    DARK(
            Messages.getString("look.and.feel.type.dark.radio"),
            "dark",
            "com.formdev.flatlaf.FlatDarculaLaf",
            "com.formdev.flatlaf.themes.FlatMacDarkLaf",
            null
    );

    /**
     * On Windows and macOS getAvailableTypes returns the set of all constants, elsewhere the
     * portable set; both sets hold the same three constants.
     */
    private static final EnumSet<LookAndFeelType> allTypes = EnumSet.allOf(LookAndFeelType.class);
    private static final EnumSet<LookAndFeelType> portableTypes = EnumSet.of(AUTO, LIGHT, DARK);

    public static EnumSet<LookAndFeelType> getAvailableTypes()
    {
        return Util.isWindows() || Util.isMacOS() ? allTypes : portableTypes;
    }

    private final String radioLabelKey;
    private final String configName;
    private final String lafClassName;
    private final String macLafClassName;
    private final String description;

    /**
     * Only AUTO has a description; LIGHT and DARK pass null.
     */
    LookAndFeelType(String radioLabelKey, String configName, String lafClassName, String macLafClassName, String description)
    {
        this.radioLabelKey = radioLabelKey;
        this.configName = configName;
        this.lafClassName = lafClassName;
        this.macLafClassName = macLafClassName;
        this.description = description;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getConfigName()
    {
        return configName;
    }

    public LookAndFeelType[] getValues()
    {
        return values();
    }

    public String getLafClassName(LafSettings settings)
    {
        // DARK on macOS with macOS themes enabled gives FlatMacDarkLaf; on other systems, or with
        // the setting off, it gives FlatDarculaLaf.
        if (Util.isMacOS() && settings.isMacosThemes())
        {
            return macLafClassName;
        }

        return lafClassName;
    }

    @Override
    public String toString()
    {
        // Returns the text fetched from Messages when the constants were created, despite the
        // field's name.
        return radioLabelKey;
    }

    @Override
    public Enum[] getEnumValues()
    {
        return getValues();
    }
}
