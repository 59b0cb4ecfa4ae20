/*
 * Switches the main window's view panel to the CPU section. The constructor sets the label,
 * tooltip and both icon sizes, and ViewSwitchAction's actionPerformed shows the class returned by
 * getViewClass.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.CpuView;

import javax.swing.Icon;

public class CpuViewAction extends ViewSwitchAction {
    private static final Icon smallCpuIcon = GuiHelper.loadIcon("cpu_16.png");
    private static final Icon largeCpuIcon = GuiHelper.loadIcon("cpu_32.png");

    public CpuViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "CPU Views");
        putValue(SMALL_ICON, smallCpuIcon);
        // Setting this key also stores a grayed copy under GRAYED_ICON_KEY, through
        // ViewSwitchAction.putValue.
        putValue("largeIcon", largeCpuIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the CPU profiling view section");
    }

    @Override
    public Class<CpuView> getViewClass() {
        return CpuView.class;
    }
}
