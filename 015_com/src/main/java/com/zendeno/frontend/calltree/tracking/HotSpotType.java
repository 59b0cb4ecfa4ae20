/*
 * Lists the two ways hot spots can be ranked, self value or total value. Each constant has a
 * display name with a "$NAME$" placeholder, a key used for lookup, and a description text. fromKey
 * maps stored keys back to constants, and formatName fills the placeholder.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.KeyedEnum;

public enum HotSpotType implements KeyedEnum, DescribedEnum {
    SELF("Self $NAME$", "self", "This is the default option and is preferable in most situations. Hot spots are calculated based on their cumulated self value, excluding calls to other recorded methods."),
    TOTAL("Total $NAME$", "total", "With this option, hot spots will be calculated based on the total value that you see in the call tree. Methods near the top of the call stack will always be the top hot spots.");

    private String displayName;
    private String key;
    private String description;

    HotSpotType(String displayName, String key, String description) {
        this.displayName = displayName;
        this.key = key;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Enum[] getEnumValues() {
        return values();
    }

    /**
     * Replaces the placeholder in the display name, so SELF.formatName("time") gives "Self time".
     */
    public String formatName(String name) {
        return toString().replace(NameToken.NAME_TOKEN, name);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * A null key gives the default SELF, while a non-null key that matches no constant gives null,
     * so callers must handle both.
     */
    public static HotSpotType fromKey(String key) {
        if (key == null) {
            return SELF;
        }

        for (HotSpotType type : values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    private static class NameToken {
        private static final String NAME_TOKEN = "$NAME$";
    }
}
