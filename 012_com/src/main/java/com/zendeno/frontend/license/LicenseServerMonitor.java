/*
 * Supplies the inherited license base with a product code, a check interval, and a key parser that
 * delegates to LicenseKeyValidator. It also supplies a handler for a dropped license server
 * connection. That handler raises the active window, asks whether to reconnect, and exits the
 * application when the user declines or when the renewed license check fails.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.frontend.FrontendUtil;
import com.common.app.license.AbstractKeyValidator;
import com.common.app.license.AbstractLicense;
import com.common.app.ui.DialogOptions;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Window;

public class LicenseServerMonitor extends AbstractLicense
{
    private static final String PRODUCT_CODE = "P";
    private static final int CHECK_INTERVAL = 34;

    @Override
    protected Boolean isSkipCheck()
    {
        return Boolean.FALSE;
    }

    @Override
    protected String getProductCode()
    {
        return PRODUCT_CODE;
    }

    @Override
    protected int parseKey(String key)
    {
        // Return codes are those of validateKey, so -3 marks a rejected key.
        return LicenseKeyValidator.validateKey(key);
    }

    @Override
    protected AbstractKeyValidator.ConnectionLostHandler createLostContactHandler()
    {
        return new AbstractKeyValidator.ConnectionLostHandler()
        {
            public void connectionLost()
            {
                // parent is null when no window is active; it is still passed to the dialog
                // helpers, only toFront is skipped.
                Window parent = ResourceStrings.getActiveWindow();
                if (parent != null)
                    parent.toFront();
                int result = FrontendUtil.askOption2(parent,
                    "Contact with the license server has been lost.\n\n" +
                    "Would you like to try to connect again?", DialogOptions.YES_NO_OPTIONS, 3);
                // Short-circuit order matters: the license is rechecked only when the user picked
                // option 0; any other answer, or a failed recheck, leads to the quit message and
                // exit.
                if (result != 0 || !FrontendApplication.getInstance().checkLicense())
                {
                    FrontendUtil.showMessage(parent,
                            "Contact with the license server has been lost.\n" +
                            "ZendeNo will now quit.", 0);

                    // Runs only after the user has dismissed the message, so the application does
                    // not exit before the notice is seen.
                    FrontendApplication.getInstance().exitApplication(null, true);
                }
            }
        };
    }

    @Override
    protected int getCheckInterval()
    {
        return CHECK_INTERVAL;
    }
}
