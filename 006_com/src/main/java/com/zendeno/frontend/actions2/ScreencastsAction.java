/*
 * Menu action that opens FrontendApplication.SCREENCASTS_URL through UrlAction, with a small icon
 * and a large icon under the "largeIcon" key.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class ScreencastsAction extends UrlAction {
    
    private static final Icon smallIcon3 = FrontendUtil.loadImage("screencasts_16.png");
    private static final Icon largeIcon3 = FrontendUtil.loadImage("screencasts_24.png");
    
    public ScreencastsAction() {
        super(FrontendApplication.SCREENCASTS_URL);
        putValue(NAME, "Screencasts for ZendeNo");
        putValue(SMALL_ICON, smallIcon3);
        // The large icon goes under the plain "largeIcon" key, the same key the other toolbar
        // actions here use for their 24-pixel images.
        putValue("largeIcon", largeIcon3);
        putValue(SHORT_DESCRIPTION, "Opens a web browser with screencasts for ZendeNo from our blog");
    }
    
    

}
