/*
 * Shows a newly created LicenseDialog over the CascadeFrame given at construction each time it
 * fires; the icon is loaded once through FrontendApplication.loadImageIcon.
 */
package com.zendeno.frontend.actions2;

import com.app.common.ui.BaseAction;
import com.app.ui.CascadeFrame;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.config.license.LicenseDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class EnterLicenseKeyAction extends BaseAction
{
    private static final Icon smallIcon = FrontendApplication.loadImageIcon("license_16.png");

    private CascadeFrame owner;

    public EnterLicenseKeyAction(CascadeFrame owner)
    {
        this.owner = owner;

        putValue(NAME, "Enter License Key");
        putValue(SMALL_ICON, smallIcon);
        putValue(SHORT_DESCRIPTION, "Enter your license key for ZendeNo");
    }


    public void actionPerformed(ActionEvent ev)
    {
        // Nothing is cached between clicks; each event builds its own dialog.
        LicenseDialog d = new LicenseDialog();
        d.show(owner);
    }
}
