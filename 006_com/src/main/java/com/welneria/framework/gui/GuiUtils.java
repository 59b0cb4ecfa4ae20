package com.welneria.framework.gui;

import com.formdev.flatlaf.util.UIScale;
import com.welneria.framework.gui.laf.LafHelper;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Look and feel helpers: colours of the current look and feel, and sizes scaled to the current
 * UI scale.
 */
public class GuiUtils {
    private static final Pattern LIST_ITEM = Pattern.compile("(?is)<li[^>]*>(.*?)(?:</li>\\s*)?(?=<li[\\s>]|</ul>|$)");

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

    /**
     * The text without its mnemonic marker: the first single '&amp;' is dropped and "&amp;&amp;"
     * stands for a plain '&amp;'.
     */
    public static String stripMnemonic(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean markerSeen = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length() && text.charAt(i + 1) == '&') {
                result.append('&');
                i++;
            } else if (c == '&' && !markerSeen) {
                markerSeen = true;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Buttons on macOS show no icons; elsewhere the icon is returned unchanged.
     */
    public static Icon iconUnlessMac(Icon icon) {
        return SystemUtil.isMacOs() ? null : icon;
    }

    /**
     * True when the look and feel paints selected cells with a foreground other than the normal
     * one, so icons in selected, focused cells must be adapted to it.
     */
    public static boolean hasDistinctSelectionColors() {
        Color selectionForeground = UIManager.getColor("List.selectionForeground");
        return selectionForeground != null && !selectionForeground.equals(UIManager.getColor("List.foreground"));
    }

    /**
     * Swing's HTML view indents list bullets badly, so each list item of a &lt;ul&gt; becomes a
     * table row: a bullet cell and the item's text.
     */
    public static String ulToTable(String html) {
        String rows = LIST_ITEM.matcher(html).replaceAll("<tr><td valign=\"top\">&#8226;&nbsp;</td><td>$1</td></tr>");
        return rows.replaceAll("(?i)<ul[^>]*>", "<table cellpadding=\"0\" cellspacing=\"0\">").replaceAll("(?i)</ul>", "</table>");
    }

    /**
     * True while a dark look and feel is installed.
     */
    public static boolean isDarkLookAndFeel() {
        return LafHelper.isDarkLaf();
    }
}
