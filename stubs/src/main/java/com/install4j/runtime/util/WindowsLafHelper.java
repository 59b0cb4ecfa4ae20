// Stand-in for the installer runtime's com.install4j.runtime.util.WindowsLafHelper (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Font;

/**
 * Windows dialog styling, done with the fonts of the installed look and feel.
 */
public class WindowsLafHelper {

    private WindowsLafHelper() {
    }

    public static Font getNativeDialogFont() {
        return AlertLafHelper.getAlertFont();
    }

    public static <T extends JComponent> T nativeWindowsFont(T component) {
        return AlertLafHelper.alertFont(component);
    }

    public static <T extends JLabel> T makeWindowsTitleLabel(T label) {
        return AlertLafHelper.makeAlertTitleLabel(label);
    }

    public static void applyWindowsBottomSeparator(JComponent component) {
        AlertLafHelper.applyBottomSeparator(component);
    }
}
