/*
 * Switches the view panel to the JEE and probes section. The constructor supplies the name,
 * tooltip and icons, and ViewSwitchAction shows ProbesView when the action fires.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.ProbesView;

import javax.swing.Icon;

public class ProbesViewAction extends ViewSwitchAction {
    private static final Icon smallProbesIcon = GuiHelper.loadIcon("probes_16.png");
    private static final Icon largeProbesIcon = GuiHelper.loadIcon("probes_32.png");

    public ProbesViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "JEE & Probes");
        putValue(SMALL_ICON, smallProbesIcon);
        // Setting the large icon here also creates its grayed copy in the base class.
        putValue("largeIcon", largeProbesIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the JEE & probes view section");
    }

    @Override
    public Class<ProbesView> getViewClass() {
        return ProbesView.class;
    }
}
