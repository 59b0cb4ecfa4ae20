/*
 * URL action that opens the documentation address held in FrontendApplication.DOC_URL, with its
 * label and tooltip taken from message keys.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class DownloadEbookAction extends UrlAction {
    /**
     * Loaded once for the class and shared by every instance, so creating several of these actions
     * does not load the image again.
     */
    protected static final Icon bookIcon = DialogUtil.getIcon("book_16.png");

    public DownloadEbookAction() {
        super(FrontendApplication.DOC_URL);
        setActionName(FrontendMessages.getMessage("download.ebook.action"));
        putValue(Action.SMALL_ICON, bookIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("download.ebook.description"));
    }
}
