/*
 * Moves the view panel to the memory profiling section. The constructor sets the label, tooltip
 * and icons, and the inherited actionPerformed passes MemoryView's class to showView.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.MemoryView;

import javax.swing.Icon;

public class MemoryViewAction extends ViewSwitchAction {
    private static final Icon smallMemoryIcon = GuiHelper.loadIcon("memory_16.png");
    private static final Icon largeMemoryIcon = GuiHelper.loadIcon("memory_32.png");

    public MemoryViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "Memory Views");
        putValue(SMALL_ICON, smallMemoryIcon);
        // Because this key is "largeIcon", the base class also derives and stores a grayed
        // variant.
        putValue("largeIcon", largeMemoryIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the memory profiling view section");
    }

    @Override
    public Class<MemoryView> getViewClass() {
        return MemoryView.class;
    }
}
