// Stand-in for the IDE's theme-dependent colour, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.UIManager;

public class JBColor extends Color {
    private final Color darkColor;

    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), regular.getAlpha() != 255);
        this.darkColor = dark;
    }

    public static boolean isBright() {
        Color background = UIManager.getColor("Panel.background");
        return background == null || (background.getRed() + background.getGreen() + background.getBlue()) / 3 > 128;
    }

    public Color getDarkVariant() {
        return darkColor;
    }
}
