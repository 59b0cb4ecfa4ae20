/*
 * Sales variant of ContactAction with the recipient "sales". A license key that starts with a
 * fixed prefix is sent to MailUtil.sendMail with a fixed subject and an empty body. Every other
 * key falls through to ContactAction, whose extra string comes from getButtonSize.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.util.MailUtil;
import com.zendeno.frontend.IconLoader;
import com.zendeno.settings.ProbeLicenseValidator;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class ContactSalesAction extends ContactAction {
    public ContactSalesAction(String name) {
        super(name, "sales");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // keys with this prefix send the request by mail instead of the contact form
        if (ProfilerConfig.getInstance().getProbeLicense().getLicenseKey().startsWith("E-CODEWORK#")) {
            // Any exception from the mail composer is shown as an error dialog that has no parent.
            try {
                MailUtil.sendMail("sales@partner.example", "Sales request for ZendeNo", "");
            } catch (Exception e1) {
                IconLoader.showMessage(null, "Could not launch mail composer", "Error when trying to send mail to sales@partner.example", JOptionPane.ERROR_MESSAGE);
            }
        } else super.actionPerformed(e);
    }

    @Override
    protected String getButtonSize() {
        ProbeLicenseValidator probeLicense = ProfilerConfig.getInstance().getProbeLicense();
        // Yields "type=sales&name=" plus the encoded license name; a null or empty name leaves
        // just "type=sales&name=".
        return "type=sales&name=" + encodeParam(probeLicense.getName());
    }
}
