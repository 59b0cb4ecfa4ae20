// Stand-in for the IntelliJ platform's com.intellij.ui.DarculaColors, which only an IDE host supplies.
package com.intellij.ui;

import java.awt.Color;

/**
 * Accent colors that stay readable on the dark (Darcula) look and feel.
 */
public class DarculaColors {
    public static final Color RED = new Color(224, 84, 84);
    public static final Color BLUE = new Color(88, 152, 230);

    private DarculaColors() {
    }
}
