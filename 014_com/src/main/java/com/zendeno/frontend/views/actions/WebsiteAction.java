/*
 * Opens the web site address supplied by the caller; smallIcon and largeIcon are inherited fields,
 * not declared in this class.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.UrlAction;

import java.net.URL;

public class WebsiteAction extends UrlAction
{
    public WebsiteAction(URL url)
    {
        super(url);

        putValue(NAME, "ZendeNo on the Web");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Connects you to the ZendeNo web site");
    }
}
