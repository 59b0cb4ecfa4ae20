/*
 * Gives items that expose a color a shared palette. WHITE is fixed, and each other constant is
 * chosen by HighContrastColors.chooseColor from a pair of candidate colors.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.HighContrastColors;

import java.awt.Color;

public interface ColoredItem {
    Color WHITE = new Color(255,255,255);
    Color GRAY = HighContrastColors.chooseColor(new Color(128,128,128), new Color(0,0,0));
    Color GREEN = HighContrastColors.chooseColor(new Color(0,196,0), new Color(255,255,0));
    Color RED = HighContrastColors.chooseColor(new Color(255,0,0), new Color(255,0,0));
    Color ORANGE = HighContrastColors.chooseColor(new Color(255,196,0), new Color(0,0,255));
    Color CYAN = HighContrastColors.chooseColor(new Color(128,255,255), new Color(204,255,255));


    public Color getColor();
}
