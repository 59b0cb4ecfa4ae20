/*
 * Brings up the monitors section of the main window's view panel. The constructor sets the text
 * and icons, and the inherited switching logic shows the class returned by getViewClass.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.MonitorsView;

import javax.swing.Icon;

public class MonitorViewAction extends ViewSwitchAction {
    private static final Icon smallMonitorIcon = GuiHelper.loadIcon("monitors_16.png");
    private static final Icon largeMonitorIcon = GuiHelper.loadIcon("monitors_32.png");

    public MonitorViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "Monitor Views");
        putValue(SMALL_ICON, smallMonitorIcon);
        // ViewSwitchAction.putValue reacts to this key by also storing a grayed icon under
        // GRAYED_ICON_KEY.
        putValue("largeIcon", largeMonitorIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the monitor view section");
    }

    @Override
    public Class<MonitorsView> getViewClass() {
        return MonitorsView.class;
    }
}
