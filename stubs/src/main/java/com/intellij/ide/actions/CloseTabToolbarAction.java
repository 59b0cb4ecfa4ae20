// Stand-in for the IDE's close-tab toolbar button, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class CloseTabToolbarAction extends AnAction {
    public CloseTabToolbarAction() {
        super("Close", "Close tab", null);
    }
}
