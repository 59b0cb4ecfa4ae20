// Stand-in for the IntelliJ platform's Darcula combo box UI (com.intellij.ide.ui.laf.darcula.ui), which only an IDE host supplies.
package com.intellij.ide.ui.laf.darcula.ui;

import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Outside the IDE the combo box keeps the basic Swing look.
 */
public class DarculaComboBoxUI extends BasicComboBoxUI {
}
