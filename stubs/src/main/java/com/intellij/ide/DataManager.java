// Stand-in for the IDE's data context lookup, which only the IntelliJ IDEA host supplies.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;

import java.awt.KeyboardFocusManager;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** The data context of the focused component. */
    public DataContext getDataContext() {
        return ActionManager.dataContextOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }
}
