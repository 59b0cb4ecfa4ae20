package com.welneria.framework.license;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Key entry of a product: the shared license dialog with the product's license handler. A key is
 * only taken when the handler's check accepts it; the product then updates its license state in
 * resetEvaluation.
 */
public abstract class AbstractEnterKeyAction extends LicenseDialog {

    private static final String HELP_KEY = "zendeno.setup.licenseKey";

    /**
     * Shows the key entry as a modal window over the application window of the given component
     * (its frame or dialog, else the active application frame) and returns when it is closed.
     */
    public void perform(Component parent) {
        Window window = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        while (window != null && !(window instanceof AppFrame) && !(window instanceof AppDialog)) {
            window = window.getOwner();
        }
        if (window != null) {
            showWindow(window);
        } else {
            attachToFrame(AppFrame.findActiveWindow());
        }
    }

    /**
     * @return <code>true</code> if the key entry was left without a new key.
     */
    public boolean isCanceled() {
        return isCancelled();
    }

    protected abstract AbstractLicenseHandler createNagDialog();

    protected abstract void resetEvaluation();

    @Override
    protected LicensePanel createLicense() {
        return createNagDialog();
    }

    @Override
    protected void onConfirm() {
        resetEvaluation();
    }

    @Override
    protected String getHelpKey() {
        return HELP_KEY;
    }
}
