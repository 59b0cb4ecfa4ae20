package com.l2fprod.common.swing.plaf;

import javax.swing.plaf.ComponentUI;

/**
 * Stand-in for L2FProd Common's ButtonBarUI (not served by Maven Central): the UI delegate of a
 * JButtonBar.
 */
public abstract class ButtonBarUI extends ComponentUI {
}
