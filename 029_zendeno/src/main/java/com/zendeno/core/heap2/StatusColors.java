/*
 * Defines shared status colors, each picked by HighContrastColors.chooseColor from a normal and a
 * high-contrast variant, and requires implementers to supply their own color. The constants are
 * computed once, when the interface is initialized.
 */
package com.zendeno.core.heap2;

import com.install4j.runtime.beans.LazyUiManagerColor;
import com.zendeno.core.util.HighContrastColors;

import java.awt.Color;

import javax.swing.UIManager;

public interface StatusColors {

    Color GRAY = HighContrastColors.chooseColor(new Color(128, 128, 128), new Color(0, 0, 0));

    Color GREEN = HighContrastColors.chooseColor(themedColor("DefaultColor.green", new Color(0x00, 0xc4, 0x00)), new Color(255, 255, 0));

    Color RED = HighContrastColors.chooseColor(themedColor("DefaultColor.red", new Color(255, 0, 0)), new Color(255, 0, 0));

    Color YELLOW = HighContrastColors.chooseColor(themedColor("DefaultColor.yellow", new Color(0xff, 0xc4, 0)), new Color(0, 0, 255));

    Color BLUE = HighContrastColors.chooseColor(themedColor("DefaultColor.blue", new Color(0x80, 0xff, 0xff)), new Color(0xcc, 0xff, 0xff));

    Color LIGHT_GRAY = HighContrastColors.chooseColor(new Color(180, 180, 180), new Color(50, 50, 50));

    Color PURPLE = HighContrastColors.chooseColor(themedColor("DefaultColor.purple", new Color(0x00, 0x69, 0xc4)), new Color(171, 0, 255));

    Color getColor();

    /**
     * When the current look and feel defines the key, returns a color that defers to UIManager
     * under that key; otherwise the fixed fallback is used.
     */
    private static Color themedColor(String key, Color defaultColor) {
        if (UIManager.getColor(key) == null) {
            return defaultColor;
        } else {
            return new LazyUiManagerColor(key);
        }
    }
}
