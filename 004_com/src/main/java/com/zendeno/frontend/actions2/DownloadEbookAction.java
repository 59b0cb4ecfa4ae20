/*
 * UrlAction bound to FrontendApplication.EBOOK_URL. Its constructor adds only a localized label, a
 * tooltip and a book icon, and leaves opening the address to the UrlAction base.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

/**
 * Standard action item for downloading the ebook
 */
public class DownloadEbookAction extends UrlAction {
    /**
     * Loaded once, when the class initializes, and shared by every instance of this action.
     */
    protected static final Icon ebookIcon = FrontendUtil.loadImage("book_16.png");


    public DownloadEbookAction() {
        super(FrontendApplication.EBOOK_URL);

        putValue(NAME, FrontendMessages.getMessage("download.ebook.action"));
        putValue(SMALL_ICON, ebookIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("download.ebook.description"));
    }
}
