// Stand-in for the IntelliJ platform's macOS text field UI (com.intellij.ide.ui.laf.intellij), which only an IDE host supplies.
package com.intellij.ide.ui.laf.intellij;

import com.intellij.ide.ui.laf.darcula.ui.DarculaTextFieldUI;

public class MacIntelliJTextFieldUI extends DarculaTextFieldUI {
}
