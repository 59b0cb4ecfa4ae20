// Stand-in for the IntelliJ platform's com.intellij.util.ui.JBUI, which only an IDE host supplies.
package com.intellij.util.ui;

/**
 * Sizes for UI code; outside the IDE the scale factor is 1.
 */
public class JBUI {

    public static JBInsets insets(int all) {
        return new JBInsets(all, all, all, all);
    }

    public static JBInsets insets(int top, int left, int bottom, int right) {
        return new JBInsets(top, left, bottom, right);
    }

    public static int scale(int size) {
        return size;
    }
}
