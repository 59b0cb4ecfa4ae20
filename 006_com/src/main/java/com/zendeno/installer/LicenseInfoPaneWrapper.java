/*
 * Wraps a license key panel for an installer screen; check activates the entered license,
 * disconnects the license server client, saves the config store and returns the activation result
 * whatever the save does.
 */
package com.zendeno.installer;

import com.welneria.framework.license.LicenseServerClient;
import com.install4j.api.Util;
import com.zendeno.frontend.settings.license.LicenseKeyPanel;
import com.zendeno.session.ConfigStore;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private LicenseKeyPanel licensePane;

    public LicenseInfoPaneWrapper() {
        // Set before the panel is constructed, so the panel sees it from the start.
        System.setProperty("ejt.autoEvalShow", "true");
        licensePane = new LicenseKeyPanel(Util.getParentWindow());
    }

    public JComponent getComponent() {
        return licensePane;
    }

    public boolean check() {
        boolean ok = licensePane.activate();
    	LicenseServerClient.disconnect();

        try {
            ConfigStore.getInstance().saveDefault();
        } catch (Exception e) {
        }

        return ok;
    }

    public void update() {
        licensePane.loadLicense();
    }

    public void adjustFocus() {
        licensePane.focusActiveField();
    }
}
