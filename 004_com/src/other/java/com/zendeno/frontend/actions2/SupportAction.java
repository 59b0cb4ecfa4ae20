/*
 * MailAction for support requests, created with a recipient and the fixed value "support".
 * getGroupSize supplies a parameter string built from the license, the platform directory name and
 * the configured version.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.config.ConfigManager;
import com.zendeno.backend.LicenseInfo;
import com.zendeno.platform.PlatformDetector;

/**
 * Action for opening a preformatted support request mail
 */
public class SupportAction extends MailAction {
    public SupportAction(String recipient) {
        super(recipient, "support");
    }


    @Override
    protected String getGroupSize() {
        // The license is read again on each call, so later changes to the license are reflected.
        LicenseInfo licenseInfo = ConfigManager.getInstance().getLicense();
        // Platform and product go in as-is, while serial number, license name and version each
        // pass through encodeParam. The parameters are joined with '&' in name=value form.
        return "product=zendeno&platform=" + PlatformDetector.getDirName(false) + "&serialno=" + encodeParam(licenseInfo.getSerialNumber()) + "&name=" + encodeParam(licenseInfo.getName()) + "&version=" + encodeParam(ConfigManager.version);
    }
}
