/*
 * Mail action addressed to "support" whose body carries product, platform, key, name and version
 * as URL-style parameters.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.platform.SystemUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeSettings;

public class SupportMailAction extends MailAction
{
    public SupportMailAction(String name) {
        super(name, "support");
    }

    @Override
    protected String getBody() {
        ProbeSettings settings = ConfigStore.getInstance().getSettings();
        // Every value except the fixed product and the platform name goes through urlEncode, so a
        // null key yields "serialno=".
        return "product=zendeno" +
            "&platform=" + SystemUtil.getPlatformName(false) +
            "&serialno=" + urlEncode(settings.getKey()) +
            "&name="     + urlEncode(settings.getName()) +
            "&version="  + urlEncode(ConfigStore.VERSION);
    }
}
