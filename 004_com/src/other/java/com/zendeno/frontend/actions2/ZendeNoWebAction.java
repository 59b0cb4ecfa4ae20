/*
 * Toolbar content element that opens the URL given to its constructor. It uses the smallIcon and
 * largeIcon inherited from ContentElement and adds only the localized name and tooltip.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ContentElement;
import com.zendeno.frontend.FrontendMessages;

import java.net.URL;

/**
 * Standard action for opening the web page
 */
public class ZendeNoWebAction extends ContentElement {
    public ZendeNoWebAction(URL url) {
        super(url);

        putValue(NAME, FrontendMessages.getMessage("zendeno.on.the.web.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("zendeno.on.the.web.description"));
    }
}
