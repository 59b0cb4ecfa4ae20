/*
 * Collects a non-empty installation directory path for the remote machine. The Next button handler
 * blocks advancing while the trimmed field is empty, showing an error and refocusing the field;
 * getInstallDirectory returns the trimmed text. The description is built when the layout runs, so
 * getContext().getRemotePlatform() must be non-null by then.
 */
package com.zendeno.frontend.wizard.pages;

import com.common.util.platform.RemotePlatform;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.wizard.integration.WizardPage;
import com.zendeno.frontend.wizard.integration.WizardContext;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Asks for the ZendeNo installation directory on the remote machine. The text uses the remote
 * platform's name and example directory from the context.
 */
public class RemoteInstallDirectoryPage extends WizardPage {
    private static final String CLASS_NAME = RemoteInstallDirectoryPage.class.getName();

    private static final String REMOTE_PREFIX = "ZendeNo must be installed on the remote ";
    private static final String REMOTE_SUFFIX = " machine. If it isn't, please install it now.\n\n" +
            "Please specify the installation directory of ZendeNo on the remote machine, for example ";

    private JTextField directoryField;

    public RemoteInstallDirectoryPage(WizardContext context) {
        super(context, CLASS_NAME);
        initialize();
    }

    /**
     * Trimmed, so "  /opt/app " is returned as "/opt/app".
     */
    public String getInstallDirectory() {
        return directoryField.getText().trim();
    }

    /**
     * After clearing, Next stays blocked until a non-blank path is entered.
     */
    public void clearInstallDirectory() {
        directoryField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only nextButton is guarded; whitespace-only text counts as empty, so "   " is refused
        // and no superclass navigation happens.
        if (evt.getSource() == nextButton) {
            if (directoryField.getText().trim().length() > 0) {
                super.actionPerformed(evt);
            } else {
                FrontendApplication.showMessage(getContext(), "Please enter the installation directory of ZendeNo on the remote machine.", JOptionPane.ERROR_MESSAGE);
                directoryField.requestFocus();
            }
        } else
            super.actionPerformed(evt);
    }

    @Override
    public String getActionLabel() {
        return "Remote installation directory";
    }

    @Override
    protected String getTitle() {
        return "Specify the remote installation directory";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        directoryField = new JTextField("");
    }

    @Override
    protected void layoutComponents(GridBagConstraints c) {
        final RemotePlatform platform = getContext().getRemotePlatform();
        // The text joins prefix, platform display name, suffix, and the example directory in
        // quotes, ending with a period and newline.
        addDescription(REMOTE_PREFIX + platform.getDisplayName() + REMOTE_SUFFIX + "\"" + platform.getExampleDirectory() + "\".\n", c);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("Installation directory:"), c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        add(directoryField, c);

        // The right inset is set after the field is added, so it only affects later rows, which
        // also get the full two-column span again.
        c.insets.right = 5;
        ++c.gridy;
        c.gridwidth = 2;
        c.gridx = 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 2;
    }
}
