// Stand-in for the IntelliJ platform's com.intellij.ide.ui.laf.darcula.DarculaUIUtil, which only an IDE host supplies.
package com.intellij.ide.ui.laf.darcula;

import com.intellij.util.ui.JBUI;

import java.awt.Insets;

public class DarculaUIUtil {

    /** The space between a text field's outer bounds and its painted background. */
    public static Insets paddings() {
        return JBUI.insets(1);
    }
}
