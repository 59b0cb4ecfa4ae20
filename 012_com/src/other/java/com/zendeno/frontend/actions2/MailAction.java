/*
 * Base action that opens the application's redirect page with a request type and a body string.
 * Subclasses supply the body by overriding buildMailBody, and may also replace actionPerformed.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.LayoutConstants;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.Icon;

public class MailAction extends LayoutConstants {

    private static final Icon mailSmallIcon = FrontendApplication.loadImageIcon("mail_16.png");
    private static final Icon mailLargeIcon = FrontendApplication.loadImageIcon("mail_24.png");

    private String requestType;

    public MailAction(String actionName, String requestType) {
        this.requestType = requestType;

        putValue(NAME, actionName);
        putValue(SMALL_ICON, mailSmallIcon);
        putValue("largeIcon", mailLargeIcon);
    }

    public void actionPerformed(ActionEvent e) {
        FrontendApplication.getInstance().openRedirectPage(getRequestType(), buildMailBody());
    }

    protected String getRequestType() {
        return requestType;
    }

    /**
     * The default body is null. Subclasses return "&"-joined key=value pairs instead.
     */
    protected String buildMailBody() {
        return null;
    }

    /**
     * Null or empty input gives an empty string. Otherwise the input is form-encoded as
     * ISO-8859-1, so "A B&C" becomes "A+B%26C". The catch branch also returns an empty string.
     */
    protected String urlEncode(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
