/*
 * Wraps the license panel for an installer screen. The installer displays getComponent, and check
 * validates the entered license, commits license changes, saves the settings and returns whether
 * the license is valid.
 */
package com.zendeno.installer;

import com.welneria.framework.licensing.LicenseSupport;
import com.install4j.api.Util;
import com.zendeno.config.ProfilerSettings;
import com.zendeno.frontend.ui.license.LicensePanel;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private LicensePanel pane;

    public LicenseInfoPaneWrapper() {
        // The property is set before the panel is created, so it is already in place while the
        // panel is constructed.
        System.setProperty("ejt.autoEvalShow", "true");
        pane = new LicensePanel(Util.getParentWindow());
    }

    public JComponent getComponent() {
        return pane;
    }

    public boolean check() {

        boolean valid = pane.checkLicense();
        LicenseSupport.commitChanges();

        try {
            // Settings are saved whether or not the license is valid, and any save error is
            // ignored.
            ProfilerSettings.getInstance().save();
        } catch (Exception willHappen) {

        }

        return valid;
    }

    public void update() {
        pane.updateDisplay();
    }

    public void adjustFocus() {
        pane.requestInitialFocus();
    }
}
