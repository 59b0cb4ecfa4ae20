package com.welneria.framework.gui;

import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;

/**
 * Colors of hyperlinks; each follows the light or dark look and feel installed when painted.
 */
public class LinkColors {
    public static final Color NORMAL = new LightOrDarkColor(Color.blue, new Color(88, 157, 246));
    public static final Color PRESSED = new LightOrDarkColor(Color.red, new Color(244, 67, 54));

    private LinkColors() {
    }
}
