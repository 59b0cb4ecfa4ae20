/*
 * Builds a wizard page that asks for an install directory on a remote machine. The page refuses to
 * advance while that directory is blank. The explanatory text is built from the platform currently
 * selected in the wizard dialog. When Next is pressed, actionPerformed checks the trimmed field
 * before passing the event on. getInstallDirectory() returns the trimmed value.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.Platform;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Installation directory of ZendeNo on the remote machine.
 *
 */
public class RemoteInstallDirPage extends IntegrationItem
{
    private static final String  className    = RemoteInstallDirPage.class.getName();

    private static final String remoteInstallPrefix = "ZendeNo must be installed on the remote ";
    private static final String remoteInstallSuffix =
        " machine. If it isn't, please install it now.\n\n"+
        "Please specify the installation directory of ZendeNo"+
        " on the remote machine, for example ";

    /**
     * Null until createComponents() runs. All the accessors and actionPerformed depend on it.
     */
    private JTextField installDirField;

    public RemoteInstallDirPage(WizardDialog dialog)
    {
        super(dialog, className);

        initPage();
    }

    /**
     * Leading and trailing whitespace is dropped, so "  /opt/x  " is returned as "/opt/x".
     */
    public String getInstallDirectory()
    {
        return installDirField.getText().trim();
    }

    public void clearInstallDirectory()
    {
        installDirField.setText("");
    }

    /**
     * Only the Next button is gated. Empty or whitespace-only input shows an error and moves focus
     * back to the field without calling the superclass, so the wizard stays on this page. Every
     * other source goes straight to the superclass.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == nextButton) {
            String trimmedDirectory = installDirField.getText().trim();
            if (trimmedDirectory.length() > 0) {
                super.actionPerformed(e);
            }
            else {
                FrontendUtil.showMessage(
                    getWizardDialog(),
                    "Please enter the installation directory of ZendeNo on the remote machine.",
                    JOptionPane.ERROR_MESSAGE);
                installDirField.requestFocus();
            }
        }
        else {
            super.actionPerformed(e);
        }
    }

    public String getStepName()
    {
        return "Remote installation directory";
    }

    protected String getPageTitle()
    {
        return "Specify the remote installation directory";
    }

    protected void createComponents()
    {
        super.createComponents();

        installDirField = new JTextField("");
    }

    protected void layoutComponents(GridBagConstraints c)
    {
        // The dialog must already have a selected platform when layout runs, because its
        // description and install directory are read without a null check.
        Platform remotePlatform = getWizardDialog().getSelectedPlatform();
        // The text is assembled as the prefix, the platform description, the suffix, and then the
        // platform's install directory in quotes as the example.
        addDescription(remoteInstallPrefix+remotePlatform.getDescription()+remoteInstallSuffix+
          "\""+remotePlatform.getInstallDir()+"\".\n", c);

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
        add(installDirField, c);
        // The insets object is shared and is changed after the field is added. This right margin
        // of 5 therefore applies to components laid out later.
        c.insets.right = 5;

        // The constraints return to a full two-column span on the next row.
        c.gridy++;
        c.gridwidth = 2;
        c.gridx = 0;
    }

    protected int getGridColumns()
    {
        return 2;
    }

}
