/*
 * Toolbar action that fetches fresh data for every view of a session frame, and starts disabled.
 * When the controller is not frozen, it asks the status bar for a refresh. When the controller is
 * frozen, it calls the controller's disconnect, refresh and reconnect callbacks in that order.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GetCurrentDataAction extends ToolbarAction {

    private static final Icon reloadSmallIcon = FrontendUtil.loadImage("reload_16.png");
    private static final Icon reloadLargeIcon = FrontendUtil.loadImage("reload_24.png");

    private SessionFrame window;

    public GetCurrentDataAction(SessionFrame window) {
        this.window = window;

        putValue(NAME, "Get Current Data");
        putValue(SMALL_ICON, reloadSmallIcon);
        putValue("largeIcon", reloadLargeIcon);
        putValue(SHORT_DESCRIPTION, "Get current data for all views");

        setEnabled(false);
    }

    /**
     * Each change of enabled state also revalidates the toolbar. This needs window to be set
     * already, which is why the constructor assigns it before calling setEnabled(false).
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        window.revalidateToolBar();
    }

    public void actionPerformed(ActionEvent e) {
        SessionController controller = window.getMenuBarHolder();
        if (!controller.isFrozen()) {
            window.getStatusBar().requestRefresh();
        } else {
            controller.onDisconnected();
            controller.refreshViews();
            controller.onConnectionEstablished();
        }
    }
}
