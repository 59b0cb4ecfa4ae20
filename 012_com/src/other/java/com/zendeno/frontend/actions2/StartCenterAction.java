/*
 * Toolbar action with small and large start center icons. Each click calls runViewSwitcher on the
 * model it was built with, and the action keeps no other state.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.LayoutConstants;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartCenterAction extends LayoutConstants {

    private static final Icon startCenterSmallIcon = FrontendApplication.loadImageIcon("startcenter_16.png");
    private static final Icon startCenterLargeIcon = FrontendApplication.loadImageIcon("startcenter_24.png");

    private GraphModel frame;

    public StartCenterAction(GraphModel frame) {
        this.frame = frame;

        putValue(NAME, "Start Center");
        putValue(SMALL_ICON, startCenterSmallIcon);
        putValue("largeIcon", startCenterLargeIcon);
        putValue(SHORT_DESCRIPTION, "Show the start center");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        frame.runViewSwitcher();
    }
}
