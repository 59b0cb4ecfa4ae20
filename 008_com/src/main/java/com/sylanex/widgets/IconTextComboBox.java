/*
 * Combo box whose preferred height is set by a display mode: the heights of a plain combo box
 * showing a 16x16 icon and one showing a single space are measured once, and getPreferredSize
 * swaps the matching height in while keeping the width Swing computes.
 */
package com.sylanex.widgets;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class IconTextComboBox extends JComboBox {
    private static final int iconRowHeight;
    private static final int textRowHeight;

    private DisplayMode displayMode;

    static {
        // Measured once when the class loads, so the heights follow the look and feel in effect at
        // that moment.
        JComboBox iconComboBox = new JComboBox();
        iconComboBox.setPrototypeDisplayValue(new SizedIcon(16, 16));
        iconRowHeight = iconComboBox.getPreferredSize().height;

        JComboBox textComboBox = new JComboBox();
        textComboBox.setPrototypeDisplayValue(" ");
        textRowHeight = textComboBox.getPreferredSize().height;
    }

    public IconTextComboBox(DisplayMode mode) {
        this.displayMode = mode;
    }

    public IconTextComboBox(Object[] items, DisplayMode mode) {
        super(items);
        this.displayMode = mode;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        // Any mode other than ICON, including a null mode, gets the text height.
        pref.height = displayMode == DisplayMode.ICON ?
                iconRowHeight : textRowHeight;
        return pref;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Enumerations
    ///////////////////////////////////////////////////////////////////////////////
    public static enum DisplayMode {
        ICON,
        TEXT
    }
}
