/*
 * MailAction subclass for sales requests. When the stored settings key starts with a fixed prefix,
 * it opens a mailto message directly and reports any failure in an error dialog. For every other
 * key it falls back to MailAction's behaviour, using getBody to supply a form-style body.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeSettings;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SalesRequestAction extends MailAction {
    
    public SalesRequestAction(String licenseNumber) {
        super(licenseNumber, "sales");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The prefix test decides the path: a match goes straight to the system mail client, and
        // anything else goes through MailAction.
        if (ConfigStore.getInstance().getSettings().getKey().startsWith("E-CODEWORK#")) {
            try {
                SystemUtil.openMailto("sales@vendor.example", "Sales request for ZendeNo", "");
            } catch (Exception ex) {
                FrontendUtil.showMessage(null, "Error when trying to send mail to sales@vendor.example", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getBody() {
        ProbeSettings ps = ConfigStore.getInstance().getSettings();
        // Builds a form-encoded body such as "type=sales&name=..."; the name is URL-encoded, so
        // spaces and '&' in it cannot break the pairs.
        return "type=sales&name=" + urlEncode(ps.getName());
    }

}
