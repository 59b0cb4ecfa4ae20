package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Action to visit the ZendeNo web site.
 *
 */
public class ZendeNoWebAction extends BaseAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("web_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("web_24.png");

    /**
     * The URL is fixed at construction and opened on every invocation.
     */
    public ZendeNoWebAction(URL url)
    {
        this.url = url;

        putValue(NAME, "ZendeNo on the Web");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Connects you to the ZendeNo web site");
    }


    /**
     * Browser failures are shown as an error dialog instead of propagating.
     */
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            PlatformInfo.openBrowser(url, null);
        }
        catch (PlatformInfo.BrowseException e)
        {
            // A null owner means the message has no parent window.
            FrontendUtil.showMessage(null, e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private URL url;
}
