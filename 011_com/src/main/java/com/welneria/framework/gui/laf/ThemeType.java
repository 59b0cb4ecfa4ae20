/*
 * Lists the selectable themes and maps each to a FlatLaf look-and-feel class name. AUTO has no
 * class names and ThemeManager resolves it to LIGHT or DARK; LIGHT and DARK each have a default
 * class and a macOS variant. Only AUTO carries a description, so LIGHT and DARK return null from
 * getDescription.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.common.ChoiceItem;
import com.welneria.framework.common.EnumChoices;
import com.install4j.api.Util;

import java.util.EnumSet;

public enum ThemeType implements ChoiceItem, EnumChoices {
    AUTO(Messages.getString("look.and.feel.type.auto.radio"), "auto", null, null, Messages.getText("look.and.feel.type.auto", "Depending on the system look and feel, either the light or the dark theme is selected automatically.")),
    LIGHT(Messages.getString("look.and.feel.type.light.radio"), "light", "com.formdev.flatlaf.FlatIntelliJLaf", "com.formdev.flatlaf.themes.FlatMacLightLaf", null),
    DARK(Messages.getString("look.and.feel.type.dark.radio"), "dark", "com.formdev.flatlaf.FlatDarculaLaf", "com.formdev.flatlaf.themes.FlatMacDarkLaf", null);

    private final String displayName;
    private final String typeName;
    private final String defaultClassName;
    private final String macClassName;
    private final String description;

    /**
     * Built once when the enum loads; getTypes returns these shared sets, not copies.
     */
    private final static EnumSet<ThemeType> osTypes = EnumSet.allOf(ThemeType.class);
    private final static EnumSet<ThemeType> fallbackTypes = EnumSet.of(AUTO, LIGHT, DARK);

    public static EnumSet<ThemeType> getTypes() {
        // Windows and macOS get osTypes, every other platform fallbackTypes.
        return Util.isWindows() || Util.isMacOS() ? osTypes : fallbackTypes;
    }

    ThemeType(String displayName, String typeName, String defaultClassName, String macClassName, String description) {
        this.displayName = displayName;
        this.typeName = typeName;
        this.defaultClassName = defaultClassName;
        this.macClassName = macClassName;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    public ThemeType[] getValues() {
        return ThemeType.values();
    }

    public String getClassName(LafSettings scaleSettings) {
        // The macOS variant is chosen only on macOS with isMacosThemes() true; AUTO yields null
        // either way, which callers must handle.
        return Util.isMacOS() && scaleSettings.isMacosThemes() ? macClassName : defaultClassName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getEnumValues() {
        return getValues();
    }
}
