// Stand-in for the IntelliJ platform's macOS combo box UI (com.intellij.ide.ui.laf.intellij), which only an IDE host supplies.
package com.intellij.ide.ui.laf.intellij;

import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI;

public class MacIntelliJComboBoxUI extends DarculaComboBoxUI {
}
