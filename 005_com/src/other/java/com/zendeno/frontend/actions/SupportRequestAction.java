/*
 * Mail action for support requests whose query string carries the license holder, the platform and
 * the version.
 */
package com.zendeno.frontend.actions;

import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ZendeNoKeySpec;
import com.zendeno.probe.SystemEnvironment;

public class SupportRequestAction extends MailAction {
    public SupportRequestAction(String subject) {
        super(subject, "support");
    }

    @Override
    protected String getQueryString() {
        ZendeNoKeySpec probeKeySpec = ConfigManager.getInstance().getLicenseSettings();
        // The serial number, name and version go through urlEncode; the platform directory name
        // and the fixed product value do not.
        return "product=zendeno" +
                "&platform=" + SystemEnvironment.getPlatformDirName(false) +
                "&serialno=" + urlEncode(probeKeySpec.getSerialNumber()) +
                "&name=" + urlEncode(probeKeySpec.getName()) +
                "&version=" + urlEncode(ConfigManager.VERSION);
    }
}
