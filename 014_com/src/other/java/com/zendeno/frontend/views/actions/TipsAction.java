/*
 * UrlAction bound to FrontendApplication.SCREENCASTS_URL that only sets its label, tooltip and
 * screencast icons; opening the address is left to UrlAction.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

public class TipsAction extends UrlAction {
    private static final Icon screencastIcon = IconLoader.loadImage("screencasts_16.png");
    private static final Icon screencastLargeIcon = IconLoader.loadImage("screencasts_24.png");

    public TipsAction() {
        super(FrontendApplication.SCREENCASTS_URL);
        putValue(NAME, "Screencasts for ZendeNo");
        putValue(SMALL_ICON, screencastIcon);
        // "largeIcon" is a plain string key read by name, not a standard Action constant.
        putValue("largeIcon", screencastLargeIcon);
        putValue(SHORT_DESCRIPTION, "Opens a web browser with screencasts for ZendeNo from our blog");
    }
}
