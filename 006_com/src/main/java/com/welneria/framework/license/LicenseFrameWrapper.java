package com.welneria.framework.license;

import com.welneria.framework.gui.AppFrame;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A frame of its own for a LicenseDialog, used when the key is asked for before any window of the
 * application is showing (it gets a task bar entry and the application icons). Closing the frame
 * counts as Cancel.
 */
class LicenseFrameWrapper extends AppFrame {

    private final LicenseDialog licenseDialog;

    LicenseFrameWrapper(LicenseDialog licenseDialog, AppFrame parent) {
        this.licenseDialog = licenseDialog;
        setTitle("License Key");
        JPanel content = new JPanel(new BorderLayout());
        content.add(licenseDialog, BorderLayout.CENTER);
        setMainPanel(content);
        getRootPane().setDefaultButton(licenseDialog.getOkButton());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                LicenseFrameWrapper.this.licenseDialog.onCancel();
            }
        });
        pack();
        setLocationRelativeTo(parent != null && parent.isShowing() ? parent : null);
    }

    @Override
    protected int getDefaultWidth() {
        return -500;
    }

    @Override
    protected int getDefaultHeight() {
        return -300;
    }
}
