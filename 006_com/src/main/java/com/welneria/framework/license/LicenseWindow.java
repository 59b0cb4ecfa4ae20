package com.welneria.framework.license;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

/**
 * The modal dialog window that shows a LicenseDialog above a frame or dialog of the application.
 * Closing the window counts as Cancel, so the panel can still ask before the key entry is given up.
 */
class LicenseWindow extends AppDialog {

    private final LicenseDialog licenseDialog;

    LicenseWindow(LicenseDialog licenseDialog, AppFrame parent) {
        super(parent);
        this.licenseDialog = licenseDialog;
        init();
    }

    LicenseWindow(LicenseDialog licenseDialog, AppDialog parent) {
        super(parent);
        this.licenseDialog = licenseDialog;
        init();
    }

    private void init() {
        setModal(true);
        setTitle("License Key");
        setContentPanel(licenseDialog);
        getRootPane().setDefaultButton(licenseDialog.getOkButton());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                LicenseWindow.this.licenseDialog.onCancel();
            }
        });
        pack();
        setLocationRelativeTo(getOwner());
    }

    @Override
    protected int getContentWidth() {
        return -500;
    }

    @Override
    protected int getContentHeight() {
        return -300;
    }
}
