// Stand-in for the IntelliJ platform's com.intellij.util.ui.JBInsets, which only an IDE host supplies.
package com.intellij.util.ui;

import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Insets in unscaled pixels; outside the IDE no HiDPI scaling applies.
 */
public class JBInsets extends Insets {

    public JBInsets(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    /**
     * Shrinks the rectangle by the insets; null insets leave it as it is.
     */
    public static void removeFrom(Rectangle rectangle, Insets insets) {
        if (rectangle != null && insets != null) {
            rectangle.x += insets.left;
            rectangle.y += insets.top;
            rectangle.width -= insets.left + insets.right;
            rectangle.height -= insets.top + insets.bottom;
        }
    }
}
