/*
 * Support variant of MailAction. It uses request type "support" and a body that carries product,
 * platform, serial number, customer name and version.
 */
package com.zendeno.frontend.actions2;

import com.app.core.PlatformInfo;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.license.LicenseServerMonitor;

public class SupportMailAction extends MailAction {

    public SupportMailAction(String actionName) {
        super(actionName, "support");
    }

    /**
     * Result shape: product=...&platform=<platform
     * string>&serialno=<encoded>&name=<encoded>&version=<encoded>. The platform string is appended
     * without encoding, and a null serial number or name leaves an empty field.
     */
    protected String buildMailBody() {
        LicenseServerMonitor monitor = AppServices.getInstance().getLicenseMonitor();
        StringBuffer buffer = new StringBuffer();
        buffer.append("product=");
        buffer.append("zendeno");
        buffer.append("&platform=");
        buffer.append(PlatformInfo.getPlatformString(false));
        buffer.append("&serialno=");
        buffer.append(urlEncode(monitor.getSerialNumber()));
        buffer.append("&name=");
        buffer.append(urlEncode(monitor.getCustomerName()));
        buffer.append("&version=");
        buffer.append(urlEncode("5.0.1"));
        return buffer.toString();
    }

}
