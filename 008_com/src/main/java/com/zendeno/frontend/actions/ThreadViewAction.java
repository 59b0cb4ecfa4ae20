/*
 * Switches the view panel to the threads section. The constructor sets the display text and icons,
 * and the inherited actionPerformed calls showView with ThreadView's class.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.ThreadView;

import javax.swing.Icon;

public class ThreadViewAction extends ViewSwitchAction {
    private static final Icon smallThreadsIcon = GuiHelper.loadIcon("threads_16.png");
    private static final Icon largeThreadsIcon = GuiHelper.loadIcon("threads_32.png");

    public ThreadViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "Thread Views");
        putValue(SMALL_ICON, smallThreadsIcon);
        // Through the overridden putValue, this key also yields a grayed large icon.
        putValue("largeIcon", largeThreadsIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the threads view section");
    }

    @Override
    public Class<ThreadView> getViewClass() {
        return ThreadView.class;
    }
}
