/*
 * Shows an optional message and then a LicenseDialog, unless showDialog is false or the
 * application is in console mode. A Runnable cannot return a value, so the outcome goes back
 * through one-element arrays that the caller supplies. resultFlags[0] ends true only if the dialog
 * was shown and not cancelled.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.frontend.settings.license.LicenseDialog;

import java.awt.Window;

class ConfirmDialogTask implements Runnable
{
    final String message;
    final boolean showDialog;
    /**
     * Set only when the dialog had to be parented to a window from createOptionalWindow, so the
     * caller gets a handle to it in that case alone.
     */
    final LicenseDialog dialogs[];
    final boolean resultFlags[];
    final FrontendApplication application;

    ConfirmDialogTask(FrontendApplication application, String message, boolean showDialog, LicenseDialog dialogs[], boolean resultFlags[])
    {
        this.application = application;
        this.message = message;
        this.showDialog = showDialog;
        this.dialogs = dialogs;
        this.resultFlags = resultFlags;
    }

    @Override
    public void run()
    {
        if (message != null) {
            FrontendUtil.showMessage((Window) null, message, 0);
        }
        if (showDialog && !application.isConsoleMode()) {
            LicenseDialog licenseDialog = new LicenseDialog();
            Window window = AppFrame.getActiveWindow();
            // An active window that is also visible becomes the owner. A missing or hidden window
            // falls back to a newly created optional window.
            if (window != null && window.isVisible()) {
                licenseDialog.showWindow(window);
            } else {
                licenseDialog.showWindow(application.createOptionalWindow());
                dialogs[0] = licenseDialog;
            }
            resultFlags[0] = !licenseDialog.isCancelled();
        } else {
            resultFlags[0] = false;
        }
    }
}
