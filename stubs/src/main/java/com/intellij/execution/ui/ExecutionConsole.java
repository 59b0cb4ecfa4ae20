// Stand-in for the IDE's run console, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.ui;

import javax.swing.JComponent;

public interface ExecutionConsole {
    JComponent getComponent();
}
