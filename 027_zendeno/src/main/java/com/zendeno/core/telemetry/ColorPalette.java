package com.zendeno.core.telemetry;

import java.awt.Color;

/**
 * Colors of numbered telemetry lines.
 */
public class ColorPalette {

    public static Color getColor(int index) {
        return com.zendeno.core.metrics2.ColorPalette.primaryColor(index);
    }
}
