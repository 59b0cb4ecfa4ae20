/*
 * Action that shows a new license key dialog over the given application frame each time it is
 * triggered.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.license.LicenseDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class EnterLicenseKeyAction extends ToolbarAction
{
    /**
     * Static, so the image is loaded once when the class initializes and shared by every instance.
     */
    private static final Icon icon = FrontendUtil.loadImage("license_16.png");

    private AppFrame frame;

    public EnterLicenseKeyAction(AppFrame frame) {
        this.frame = frame;
        putValue(Action.NAME, "Enter License Key");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, "Enter your license key for ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new LicenseDialog().show(frame);
    }
}
