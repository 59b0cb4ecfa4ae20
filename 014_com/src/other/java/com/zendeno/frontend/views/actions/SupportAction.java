/*
 * Contact action for the support channel, with parameters describing this installation: product,
 * platform, license serial number and name, and version.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ProbeLicenseValidator;
import com.zendeno.settings.ProfilerConfig;

public class SupportAction extends ContactAction
{
    public SupportAction(String text)
    {
        super(text, "support");
    }

    @Override
    protected String buildParams()
    {
        ProbeLicenseValidator license = ProfilerConfig.getInstance().getProbeLicense();

        // Serial number, name and version go through encode; the product and platform name are
        // appended as they are.
        return "product=zendeno&platform=" + PlatformUtils.getPlatformName(false)
            + "&serialno=" + encode(license.getSerialNumber())
            + "&name=" + encode(license.getName())
            + "&version=" + encode(ProfilerConfig.VERSION);
    }
}
