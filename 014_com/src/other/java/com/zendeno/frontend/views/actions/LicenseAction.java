/*
 * UrlAction bound to FrontendApplication.ORDER_URL that only sets its label, tooltip and purchase
 * icons; opening the address is left to UrlAction.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

public class LicenseAction extends UrlAction {
    private static final Icon purchaseIcon = IconLoader.loadImage("purchase_16.png");
    private static final Icon purchaseLargeIcon = IconLoader.loadImage("purchase_24.png");

    public LicenseAction() {
        super(FrontendApplication.ORDER_URL);
        putValue(NAME, "Purchase ZendeNo Online");
        putValue(SMALL_ICON, purchaseIcon);
        // "largeIcon" is a plain string key, not a standard Action constant.
        putValue("largeIcon", purchaseLargeIcon);
        putValue(SHORT_DESCRIPTION, "Opens a web browser with the online shop for ZendeNo");
    }
}
