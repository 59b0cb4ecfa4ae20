/*
 * Opens the documentation address in FrontendApplication.DOC_URL through the UrlAction base class,
 * with a book icon that is loaded once and shared by every instance.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

public class DownloadEbookAction extends UrlAction
{
    protected static final Icon icon = IconLoader.loadIcon("book_16.png");

    public DownloadEbookAction()
    {
        super(FrontendApplication.DOC_URL);

        putValue(NAME, "Download eBook");
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, "Shows the web site for downloading the ZendeNo eBook");
    }
}
