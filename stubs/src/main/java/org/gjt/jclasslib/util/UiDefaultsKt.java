// Stand-in for the jclasslib library's UiDefaultsKt (not served): only the members this project calls.
package org.gjt.jclasslib.util;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/**
 * Look settings for the class-file browser: its colours and the row heights of its tree and
 * tables. A row height of 0 or less leaves the look and feel's own height.
 */
public final class UiDefaultsKt {

    private static final Map<ColorKey, Color> DEFAULT_COLORS = new EnumMap<>(Map.of(
            ColorKey.VALUE, new Color(0x99, 0x00, 0x00),
            ColorKey.LINK, new Color(0x00, 0x00, 0xCC),
            ColorKey.ACTIVE_LINK, new Color(0xCC, 0x00, 0x00)));

    private static final Map<ColorKey, Color> colors = new EnumMap<>(DEFAULT_COLORS);
    private static int treeRowHeight;
    private static int tableRowHeight;

    private UiDefaultsKt() {
    }

    /** Replaces the given colours; keys left out of the map go back to their defaults. */
    public static void setColors(Map<ColorKey, ? extends Color> newColors) {
        colors.clear();
        colors.putAll(DEFAULT_COLORS);
        colors.putAll(newColors);
    }

    public static Color getColor(ColorKey key) {
        return colors.get(key);
    }

    public static int getTreeRowHeight() {
        return treeRowHeight;
    }

    public static void setTreeRowHeight(int height) {
        treeRowHeight = height;
    }

    public static int getTableRowHeight() {
        return tableRowHeight;
    }

    public static void setTableRowHeight(int height) {
        tableRowHeight = height;
    }
}
