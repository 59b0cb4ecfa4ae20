/*
 * Shares six Color constants, WHITE fixed and the other five each picked by ColorUtil.select from
 * a pair of candidates, and requires each implementer to report its own color through getColor.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.ColorUtil;

import java.awt.Color;

public interface ColorPalette {
    Color WHITE = new Color(255, 255, 255);
    Color GRAY = ColorUtil.select(new Color(128, 128, 128), new Color(0, 0, 0));
    Color GREEN_YELLOW = ColorUtil.select(new Color(0, 196, 0), new Color(255, 255, 0));
    Color RED = ColorUtil.select(new Color(255, 0, 0), new Color(255, 0, 0));
    Color ORANGE_BLUE = ColorUtil.select(new Color(255, 196, 0), new Color(0, 0, 255));
    Color CYAN = ColorUtil.select(new Color(128, 255, 255), new Color(204, 255, 255));

    public Color getColor();
}
