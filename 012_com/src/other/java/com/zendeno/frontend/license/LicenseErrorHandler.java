/*
 * Fills the inherited license error handler's hooks with message dialogs anchored to the parent
 * component: an expired-key notice, an invalid-key prompt that can open a support page, and a
 * plain info message. License details come from the application services singleton.
 */
package com.zendeno.frontend.license;

import com.app.core.PlatformInfo;
import com.common.app.license.AbstractLicense;
import com.common.app.license.AbstractLicenseErrorHandler;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.settings.AppServices;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LicenseErrorHandler extends AbstractLicenseErrorHandler
{
    public LicenseErrorHandler(Component parent)
    {
        super(parent);
    }

    public AbstractLicense getLicenseInfo()
    {
        return AppServices.getInstance().getLicense();
    }

    @Override
    protected void onExpired()
    {
        FrontendApplication.showMessage(parent, "The license key you entered has already expired.", 0);
    }

    @Override
    protected void onInvalidKey()
    {
        // Index 0 is "Enter new key" and 1 is "Send mail"; only 1 opens the support page, and any
        // other result just returns.
        int result = FrontendApplication.showOptions(parent,
            "The license key you have entered is invalid for this version of ZendeNo\n" +
            "If you believe that this is an error, please send the license key to\nsupport@vendor.example",
            new String[] {
                "Enter new key",
                "Send mail"
            },
            0);
        if (result == 1)
            try
            {
                // The description is URL-encoded in ISO-8859-1 and wraps the entered key in > and
                // < so that leading or trailing spaces stay visible; the version string is
                // appended to the product value.
                FrontendApplication.getInstance().openRedirectPage("support", "product=zendeno_" + PlatformInfo.getVersionString(false)
                        + "&type=installation&description=" + URLEncoder.encode("Problem with invalid licence key\nLicense Key: >" + getEnteredKey() + "<", "ISO-8859-1"));
            }
            catch (UnsupportedEncodingException e)
            {
                // If the encoding fails, the stack trace is printed and no page is opened.
                e.printStackTrace();
            }
    }

    @Override
    protected void showInfo(String message)
    {
        FrontendApplication.showMessage(parent, message, 2);
    }
}
