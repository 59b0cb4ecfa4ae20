/*
 * Switches the main window's view panel to the heap walker section. The constructor supplies the
 * name, tooltip and small and large icons, and the base class shows HeapWalkerView when the action
 * fires.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.HeapWalkerView;

import javax.swing.Icon;

public class HeapWalkerViewAction extends ViewSwitchAction {
    private static final Icon smallHeapIcon = GuiHelper.loadIcon("heapwalker_16.png");
    private static final Icon largeHeapIcon = GuiHelper.loadIcon("heapwalker_32.png");

    public HeapWalkerViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "Heap Walker");
        putValue(SMALL_ICON, smallHeapIcon);
        // Through the base class's putValue, this key also produces the grayed large icon.
        putValue("largeIcon", largeHeapIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the heap walker view section");
    }

    @Override
    public Class<HeapWalkerView> getViewClass() {
        return HeapWalkerView.class;
    }
}
