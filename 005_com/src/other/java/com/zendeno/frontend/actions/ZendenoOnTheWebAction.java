/*
 * URL action that opens the address passed by the caller. Its label comes from message keys, and
 * it uses the icon16 and icon24 fields inherited from UrlAction.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendMessages;

import java.net.URL;

import javax.swing.Action;

public class ZendenoOnTheWebAction extends UrlAction {
    public ZendenoOnTheWebAction(URL url) {
        super(url);
        setActionName(FrontendMessages.getMessage("zendeno.on.the.web.action"));
        putValue(Action.SMALL_ICON, icon16);
        putValue("largeIcon", icon24);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("zendeno.on.the.web.description"));
    }
}
