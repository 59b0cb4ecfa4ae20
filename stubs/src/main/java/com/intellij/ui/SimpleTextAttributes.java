// Stand-in for the IDE's text attributes, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

public final class SimpleTextAttributes {
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, null);
    public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(Font.BOLD, null);
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.GRAY);
    public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.BLUE);

    private final int style;
    private final Color foreground;

    public SimpleTextAttributes(int style, Color foreground) {
        this.style = style;
        this.foreground = foreground;
    }

    public int getStyle() {
        return style;
    }

    public Color getFgColor() {
        return foreground;
    }
}
