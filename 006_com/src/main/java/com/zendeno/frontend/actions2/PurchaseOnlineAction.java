/*
 * Menu action that opens FrontendApplication.ORDER_URL through UrlAction, with a 16- and a
 * 24-pixel icon, the larger one stored under the "largeIcon" key.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class PurchaseOnlineAction extends UrlAction {
    
    private static final Icon smallIcon2 = FrontendUtil.loadImage("purchase_16.png");
    private static final Icon largeIcon2 = FrontendUtil.loadImage("purchase_24.png");

    public PurchaseOnlineAction() {
        super(FrontendApplication.ORDER_URL);
        putValue(NAME, "Purchase ZendeNo Online");
        putValue(SMALL_ICON, smallIcon2);
        // "largeIcon" is a plain string key, not a standard Action constant, so only code that
        // reads this exact key uses the 24-pixel icon.
        putValue("largeIcon", largeIcon2);
        putValue(SHORT_DESCRIPTION, "Opens a web browser with the online shop for ZendeNo");
    }

}
