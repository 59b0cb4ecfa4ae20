// Stand-in for the IDE's relative font sizes, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Font;

public class RelativeFont {
    public static final RelativeFont TINY = new RelativeFont(0.833f);

    private final float scale;

    private RelativeFont(float scale) {
        this.scale = scale;
    }

    public <T extends Component> T install(T component) {
        Font font = component.getFont();
        if (font != null) {
            component.setFont(font.deriveFont(font.getSize2D() * scale));
        }
        return component;
    }
}
