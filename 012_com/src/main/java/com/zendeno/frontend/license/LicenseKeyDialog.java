/*
 * Specializes the inherited license dialog with a fixed help topic, an error handler bound to this
 * dialog, and an accept step that reports the accepted license to the application services
 * singleton.
 */
package com.zendeno.frontend.license;

import com.zendeno.frontend.FrontendUtil;

import com.common.app.license.AbstractLicenseDialog;
import com.common.app.license.AbstractLicenseErrorHandler;
import com.zendeno.frontend.settings.AppServices;

public class LicenseKeyDialog extends AbstractLicenseDialog
{
    /**
     * Shared by setHelpContext and getHelpKey so the root pane and the base class report the same
     * help topic.
     */
    private static final String HELP_KEY = "zendeno.setup.licenseKey";

    @Override
    protected void setHelpContext()
    {
        FrontendUtil.enableHelpKey(getRootPane(), HELP_KEY);
    }

    @Override
    protected AbstractLicenseErrorHandler createErrorHandler()
    {
        return new LicenseErrorHandler(this);
    }

    @Override
    protected String getHelpKey()
    {
        return HELP_KEY;
    }

    @Override
    protected void onAccept()
    {
        AppServices.getInstance().licenseAccepted();
    }
}
