/*
 * Toolbar action labelled for entering a license key; each time it fires, it creates a new
 * LicenseErrorHandler and shows it over the owner frame.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.license.LicenseErrorHandler;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SearchAction extends ToolbarAction {
    private static final Icon licenseIcon = IconLoader.loadImage("license_16.png");
    private CascadingFrame owner;

    public SearchAction(CascadingFrame owner) {
        this.owner = owner;
        putValue(NAME, "Enter License Key");
        putValue(SMALL_ICON, licenseIcon);
        putValue(SHORT_DESCRIPTION, "Enter your license key for ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LicenseErrorHandler errorHandler = new LicenseErrorHandler();
        // The CascadingFrame owner is cast to Window, so an owner that is not a Window subclass
        // makes this throw ClassCastException.
        errorHandler.show((Window) owner);
    }
}
