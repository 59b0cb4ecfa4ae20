/*
 * Opens the URL given to the constructor through the install4j Util.showUrl call each time it
 * fires; its small and large icons are loaded once per class.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;
import com.install4j.api.Util;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Icon;

/**
 * Action to visit the ZendeNo web site.
 *
 */
public class ZendeNoWebAction extends BaseAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("web_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("web_24.png");

    public ZendeNoWebAction(URL url)
    {
        this.url = url;

        putValue(NAME, "ZendeNo on the Web");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Connects you to the ZendeNo web site");
    }


    public void actionPerformed(ActionEvent ev)
    {
        // Util.showUrl reports a browser failure itself.
        Util.showUrl(url);
    }

    /**
     * Set only in the constructor and passed to showUrl without a null check.
     */
    private URL url;
}
