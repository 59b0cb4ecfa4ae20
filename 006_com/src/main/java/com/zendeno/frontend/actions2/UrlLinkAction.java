/*
 * Link action for the product web site at the given URL, reusing the small and large icons
 * inherited from UrlAction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;

import java.net.URL;

import javax.swing.Action;

public class UrlLinkAction extends UrlAction
{
    public UrlLinkAction(URL url) {
        super(url);
        putValue(Action.NAME, "ZendeNo on the Web");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Connects you to the ZendeNo web site");
    }
}
