/*
 * Enumerates the two ways the look and feel can be scaled: DEFAULT_FONT zooms the whole UI by a
 * percentage, while CUSTOM_FONT derives the zoom from a chosen font name and size, as
 * ThemeManager.computeZoomPercent does. Each constant carries a localized label, returned by
 * toString for display, a type name and a localized description.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.common.ChoiceItem;
import com.welneria.framework.common.EnumChoices;

public enum ScaleType implements ChoiceItem, EnumChoices {
    DEFAULT_FONT(Messages.getString("scale.type.default.font.radio"), "defaultFont", Messages.getText("scale.type.default.font", "With this option you can scale the entire UI, including all fonts and widgets, by the selected percentage.\n")),
    CUSTOM_FONT(Messages.getString("scale.type.custom.font.radio"), "customFont", Messages.getText("scale.type.custom.font", "With this option you can select a custom font with an arbitrary size as a base font for the Look and Feel.\nWidgets will be scaled according to the font size and the metrics of the selected font.\n"));

    private final String displayName;
    private final String typeName;
    private final String description;

    ScaleType(String displayName, String typeName, String description) {
        this.displayName = displayName;
        this.typeName = typeName;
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

    public ScaleType[] getValues() {
        return ScaleType.values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getEnumValues() {
        // values() builds a new array on each call, so callers get their own copy.
        return getValues();
    }
}
