/*
 * Mail toolbar action that calls FrontendApplication.sendMail with a recipient and an extra string
 * taken from getButtonSize. Subclasses override getRecipient or getButtonSize to change what is
 * sent, and use encodeParam to URL-encode values for that string.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.Icon;

public class ContactAction extends ToolbarAction {
    private static final Icon MAIL_ICON = IconLoader.loadImage("mail_16.png");
    private static final Icon MAIL_LARGE_ICON = IconLoader.loadImage("mail_24.png");

    private String recipient;

    public ContactAction(String name, String recipient) {
        this.recipient = recipient;
        putValue(NAME, name);
        putValue(SMALL_ICON, MAIL_ICON);
        putValue("largeIcon", MAIL_LARGE_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FrontendApplication.getInstance().sendMail(getRecipient(), getButtonSize());
    }

    protected String getRecipient() {
        return recipient;
    }

    /**
     * The base version passes null as the second sendMail argument.
     */
    protected String getButtonSize() {
        return null;
    }

    /**
     * Null or empty input gives an empty string; other input is encoded with URLEncoder in
     * ISO-8859-1, so "A B&C" becomes "A+B%26C". ISO-8859-1 is a standard charset, so the catch
     * only satisfies the checked exception.
     */
    protected String encodeParam(String param) {
        if (param == null || param.length() == 0) return "";
        else {
            try {
                return URLEncoder.encode(param, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }
}
