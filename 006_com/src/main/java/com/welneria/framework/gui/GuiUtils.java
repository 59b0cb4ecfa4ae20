package com.welneria.framework.gui;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Look and feel helpers: colours of the current look and feel, and sizes scaled to the current
 * UI scale.
 */
public class GuiUtils {

    /**
     * The colour the current look and feel gives the key, or null when it has none.
     */
    public static Color getUiColor(String key) {
        return UIManager.getColor(key);
    }

    /**
     * Scales a size given for a 100% UI to the current UI scale.
     */
    public static int scaleInt(int size) {
        return UIScale.scale(size);
    }

    /**
     * The reverse of scaleInt: turns a size measured on screen back into a size for a 100% UI.
     */
    public static int unscaleInt(int size) {
        return UIScale.unscale(size);
    }

    /**
     * An empty border with the widths scaled to the current UI scale.
     */
    public static Border createEmptyBorder(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(scaleInt(top), scaleInt(left), scaleInt(bottom), scaleInt(right));
    }

    public static void enableTextAntialiasing(Graphics g, boolean enable) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
}
