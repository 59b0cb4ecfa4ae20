/*
 * Action that asks the application to open a redirect address for a recipient and a message body;
 * subclasses supply the body and can use urlEncode to build its parameters.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.Action;
import javax.swing.Icon;

public class MailAction extends ToolbarAction
{
    private static final Icon icon = FrontendUtil.loadImage("mail_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("mail_24.png");

    private String recipient;

    public MailAction(String name, String recipient) {
        this.recipient = recipient;
        putValue(Action.NAME, name);
        putValue(Action.SMALL_ICON, icon);
        putValue("largeIcon", largeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FrontendApplication.getInstance().openRedirectUrl(getRecipient(), getBody());
    }

    /**
     * Override this method if you have another message body in mind
     */
    protected String getBody() {
        return null;
    }

    protected String getRecipient() {
        return recipient;
    }

    protected String urlEncode(String value) {
        // Null and empty values both yield an empty string, so callers can append the result
        // unconditionally.
        if (value == null || value.length() == 0)
            return "";

        try {
            // Form encoding in ISO-8859-1: "a b&c" becomes "a+b%26c". Every Java platform must
            // support this charset, so the catch branch is not expected to run.
            return URLEncoder.encode(value, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
