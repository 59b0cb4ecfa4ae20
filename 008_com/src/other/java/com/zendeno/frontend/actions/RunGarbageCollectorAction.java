/*
 * Asks the session controller to run a garbage collection in the profiled program. The action is
 * created disabled and stays that way until setEnabled(true) is called.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RunGarbageCollectorAction extends BaseAction {
    private static final Icon smallRecycleIcon = GuiHelper.loadIcon("recycle_16.png");
    private static final Icon largeRecycleIcon = GuiHelper.loadIcon("recycle_24.png");

    private MainWindow mainWindow;

    public RunGarbageCollectorAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        
        putValue(NAME, "Run Garbage Collector");
        // A single string here, while several other actions pass a two-word array for this key.
        putValue("toolbarText", "Run GC");
        putValue(SMALL_ICON, smallRecycleIcon);
        putValue("largeIcon", largeRecycleIcon);
        putValue(SHORT_DESCRIPTION, "Run garbage collector in profiled application");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.getSessionController().runGc();
    }
}
