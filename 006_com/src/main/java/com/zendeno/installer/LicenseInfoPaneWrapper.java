package com.zendeno.installer;

import com.welneria.framework.license.LicenseValidator;
import com.install4j.api.Util;
import com.zendeno.frontend.license.LicenseErrorHandler;
import com.zendeno.session.ConfigStore;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private LicenseErrorHandler licensePane;

    public LicenseInfoPaneWrapper() {
        // The property must be set before the pane is constructed.
        System.setProperty("ejt.autoEvalShow", "true");
        licensePane = new LicenseErrorHandler(Util.getParentWindow());
    }

    public JComponent getComponent() {
        return licensePane;
    }

    /**
     * The license is applied and the configuration saved even when validation fails; only the
     * validation result decides the return value.
     */
    public boolean check() {
        boolean ok = licensePane.validateInput();
    	LicenseValidator.applyLicense();

        try {
            ConfigStore.getInstance().saveDefault();
        } catch (Exception e) {
        }

        return ok;
    }

    public void update() {
        licensePane.updateFields();
    }

    public void adjustFocus() {
        licensePane.focusInitialField();
    }
}
