/*
 * Sales variant of MailAction. For license keys with a fixed prefix, it sends a mail directly
 * through the platform and shows an error dialog if sending throws. For all other keys, it defers
 * to MailAction, which opens the redirect page with request type sales and the body built here.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.license.LicenseServerMonitor;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SalesMailAction extends MailAction {

    public SalesMailAction(String actionName) {
        super(actionName, "sales");
    }

    public void actionPerformed(ActionEvent e) {
        LicenseServerMonitor monitor = AppServices.getInstance().getLicenseMonitor();
        // licenses with this prefix send a mail directly instead of opening the request page
        if (monitor.getLicenseKey().startsWith("E-CODEWORK#")) {
            try {
                PlatformInfo.sendMail("sales@vendor.example", "Sales request for ZendeNo", "", null);
            } catch (Exception ex) {
                FrontendUtil.showMessage(null, "Error when trying to send mail to sales@vendor.example", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Produces type=sales&name=<encoded customer name>. A null or empty customer name leaves
     * "name=" with no value, because urlEncode returns an empty string in that case.
     */
    protected String buildMailBody() {
        LicenseServerMonitor monitor = AppServices.getInstance().getLicenseMonitor();
        StringBuffer buffer = new StringBuffer();
        buffer.append("type=sales");
        buffer.append("&name=");
        buffer.append(urlEncode(monitor.getCustomerName()));
        return buffer.toString();
    }
}
