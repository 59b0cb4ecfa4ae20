/*
 * Called when contact with the license server is lost. It asks whether to reconnect and lets the
 * application continue only if the user answers yes and checkLicense then succeeds.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.license.LicenseExpiryHandler;

import java.awt.Window;

class LicenseLostHandler implements LicenseExpiryHandler
{
    final FrontendApplication application;

    LicenseLostHandler(FrontendApplication application)
    {
        this.application = application;
    }

    @Override
    public void onExpired()
    {
        Window window = AppFrame.getActiveWindow();
        if (window != null) {
            window.toFront();
        }
        YesNo yesno = (YesNo) FrontendUtil.askEnumOption(window, "Contact with the license server has been lost.\n\nWould you like to try to connect again?", YesNo.YES, YesNo.NO, 3);
        // Because of the short-circuit &&, checkLicense is skipped after a No answer. Both a No
        // answer and a failed recheck fall through to the quit message and the exit.
        if (yesno.isYes()
                && FrontendApplication.getInstance().checkLicense()) {
            return;
        }
        FrontendUtil.showMessage(window, "Contact with the license server has been lost.\nZendeNo will now quit.", 0);
        FrontendApplication.getInstance().exit((Window) null, true);
    }
}
