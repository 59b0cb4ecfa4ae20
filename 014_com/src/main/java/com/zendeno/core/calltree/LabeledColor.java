/*
 * Exposes a display label, an integer level and an AWT Color.
 */
package com.zendeno.core.calltree;

import java.awt.Color;

public interface LabeledColor {
    String getLabel();
    int getLevel();
    Color getColor();
}
