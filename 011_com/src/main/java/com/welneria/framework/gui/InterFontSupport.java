/*
 * Helpers for choosing the UI font family and a standard top padding. preferredFontFamily returns
 * "Inter" only on macOS when that family is installed, and null otherwise.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.OperatingSystem;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class InterFontSupport {
    public static final String INTER_FONT_FAMILY = "Inter";

    public static boolean isInterInstalled() {
        return isFontInstalled(INTER_FONT_FAMILY);
    }

    public static boolean isFontInstalled(String fontFamily) {
        // The font family list is queried on every call, and the match is exact and
        // case-sensitive.
        Set<String> fonts = Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
                .collect(Collectors.toSet());
        return fonts.contains(fontFamily);
    }

    public static String preferredFontFamily() {
        return OperatingSystem.isMac() && isInterInstalled()
                ? INTER_FONT_FAMILY
                : null;
    }

    public static void setTopPadding(JPanel panel) {
        // 7 * 4 gives 28 pixels of top padding; the new EmptyBorder replaces any border the panel
        // already had.
        final int padding = 7 * 4;
        panel.setBorder(new EmptyBorder(padding, 0, 0, 0));
    }
}
