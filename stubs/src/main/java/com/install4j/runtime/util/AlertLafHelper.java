// Stand-in for the installer runtime's com.install4j.runtime.util.AlertLafHelper (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Font;

/**
 * Fonts and decorations for alert-like dialogs in the look of the installed look and feel.
 */
public class AlertLafHelper {

    private AlertLafHelper() {
    }

    public static Font getAlertFont() {
        Font font = UIManager.getFont("OptionPane.messageFont");
        return font != null ? font : UIManager.getFont("Label.font");
    }

    public static <T extends JComponent> T alertFont(T component) {
        Font font = getAlertFont();
        if (font != null) {
            component.setFont(font);
        }
        return component;
    }

    /**
     * Makes the label a title: the alert font, bold and larger.
     */
    public static <T extends JLabel> T makeAlertTitleLabel(T label) {
        Font font = getAlertFont();
        if (font != null) {
            label.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.2f));
        }
        return label;
    }

    /**
     * Separates the component (a button bar) from the content above it with a line.
     */
    public static void applyBottomSeparator(JComponent component) {
        Color line = UIManager.getColor("Separator.foreground");
        if (line == null) {
            line = Color.GRAY;
        }
        component.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, line), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
    }
}
