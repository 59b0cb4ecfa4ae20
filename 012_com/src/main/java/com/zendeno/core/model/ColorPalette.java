package com.zendeno.core.model;

import com.zendeno.core.util.ColorTheme;

import java.awt.Color;

/**
 * Each pair is handed to ColorTheme, which picks one of the two colors; WHITE_COLOR is fixed.
 */
public interface ColorPalette {
    static final Color WHITE_COLOR = new Color(0xFF, 0xFF, 0xFF);
    static final Color TINT_GREY_COLOR = ColorTheme.pick(new Color(0x80, 0x80, 0x80), new Color(0, 0, 0));
    static final Color GREEN_YELLOW_COLOR = ColorTheme.pick(new Color(0, 0xC4, 0), new Color(0xFF, 0xFF, 0));
    static final Color RED_COLOR = ColorTheme.pick(new Color(0xFF, 0, 0), new Color(0xFF, 0, 0));
    static final Color ORANGE_BLUE_COLOR = ColorTheme.pick(new Color(0xFF, 0xC4, 0), new Color(0, 0, 0xFF));
    static final Color CYAN_COLOR = ColorTheme.pick(new Color(0x80, 0xFF, 0xFF), new Color(204, 255, 255));

    public Color getColor();
}
