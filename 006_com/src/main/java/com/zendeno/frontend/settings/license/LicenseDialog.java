package com.zendeno.frontend.settings.license;

import com.welneria.framework.license.LicensePanel;
import com.zendeno.session.ConfigStore;

/**
 * The key dialog of this product. OK is only taken when the shared panel accepts the key (a valid
 * key, an evaluation key fetched for this product, or a license server that grants a seat);
 * the accepted key is then written with the configuration.
 */
public class LicenseDialog extends com.welneria.framework.license.LicenseDialog {

    private static final String HELP_KEY = "zendeno.setup.licenseKey";

    @Override
    protected LicensePanel createLicense() {
        return new LicenseKeyPanel(this);
    }

    @Override
    protected void onConfirm() {
        ConfigStore.getInstance().getSettings().saveState();
    }

    @Override
    protected String getHelpKey() {
        return HELP_KEY;
    }
}
