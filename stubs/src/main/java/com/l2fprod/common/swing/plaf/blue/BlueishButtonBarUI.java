package com.l2fprod.common.swing.plaf.blue;

import com.l2fprod.common.swing.plaf.ButtonBarUI;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Stand-in for L2FProd Common's BlueishButtonBarUI (not served by Maven Central): paints the button
 * bar with a light blue background and a darker blue border.
 */
public class BlueishButtonBarUI extends ButtonBarUI {

    private static final Color BACKGROUND = new Color(198, 211, 247);
    private static final Color BORDER = new Color(128, 152, 220);

    @Override
    public void installUI(JComponent c) {
        c.setOpaque(true);
        c.setBackground(BACKGROUND);
        c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    }

    @Override
    public void uninstallUI(JComponent c) {
        c.setBorder(null);
    }
}
