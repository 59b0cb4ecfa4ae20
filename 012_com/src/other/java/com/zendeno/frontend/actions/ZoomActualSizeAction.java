/*
 * Swing action that resets the panel's zoom to 1.0 and recenters on the selected node through
 * zoomTo100; either constructor sets its name, tooltip and icons once.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomActualSizeAction extends FrontendAction {

    private static final Icon largeZoom100Icon = FrontendUtil.loadImage("zoom_100_24.png");
    private static final Icon smallZoom100Icon = FrontendUtil.loadImage("zoom_100_16.png");

    public ZoomActualSizeAction(ZoomablePanel p) {
        super(p);
        initValues();
    }

    public ZoomActualSizeAction() {
        initValues();
    }

    private void initValues() {
        // The first three keys equal Action.NAME, SHORT_DESCRIPTION and SMALL_ICON, so Swing
        // buttons and menu items show them.
        putValue("Name", "Zoom To 100%");
        putValue("ShortDescription", "Zoom to 100%");
        putValue("SmallIcon", smallZoom100Icon);
        putValue("largeIcon", largeZoom100Icon);

    }

    public void actionPerformed(ActionEvent e) {
        frontend.zoomTo100();
    }
}
