/*
 * Asks for the IP address or DNS name of the remote machine, with a prompt that names the wizard's
 * remote platform. Next is accepted only when the trimmed address is non-blank; otherwise a
 * message is shown and focus returns to the field. getRemoteAddress returns the trimmed text, and
 * clearAddress resets the field to empty.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.Platform;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class RemoteHost extends IntegrationItem {
    public RemoteHost(WizardDialog wizard) {
        super(wizard, pageName);
        init();
    }

    public String getRemoteAddress() {
        return addressField.getText().trim();
    }

    public void clearAddress() {
        addressField.setText("");
    }

    /**
     * The superclass handler is called inside each branch, so a blank address never reaches it on
     * Next, while every other button always reaches it.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == nextButton) {
            if (addressField.getText().trim().length() > 0) {
                super.actionPerformed(ae);
            } else {
                FrontendUtil.showMessage(getWizard(), "Please enter the IP address or the DNS name of the remote machine.", 0);
                addressField.requestFocus();
            }
        } else {
            super.actionPerformed(ae);
        }
    }

    public String getLabel() {
        return "Remote address";
    }

    protected String getSubtitle() {
        return "Specify the remote adress";
    }

    protected void createComponents() {
        super.createComponents();
        addressField = new JTextField("");
    }

    protected void layoutComponents(GridBagConstraints gc) {
        // The wizard must already have a remote platform when layout runs, because its description
        // is placed between the prompt prefix and suffix.
        Platform remote = getWizard().getRemote();
        String descr = addressPromptPrefix + remote.getDescription() + addressPromptSuffix;
        descr += ", e.g. 192.168.0.5 or \"server.mycorp.com\".\n";
        addDescription(descr, gc);
        gc.anchor = GridBagConstraints.WEST;
        // The label in column 0 keeps its natural width, and the field in column 1 takes the
        // weight and stretches horizontally.
        gc.gridwidth = 1;
        gc.gridx = 0;
        gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE;
        add(new JLabel("Remote address:"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 1;
        add(addressField, gc);
        // The right inset, the two-column span and the reset to column 0 apply to rows added after
        // this page's own layout.
        gc.insets.right = 5;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.gridx = 0;
    }

    /**
     * Two columns, matching the label-and-field row.
     */
    protected int getGridWidth() {
        return 2;
    }

    private JTextField addressField;

    private static final String pageName = RemoteHost[].class.getComponentType().getName();
    private static final String addressPromptPrefix = "Please enter the IP address or the DNS name of the remote ";
    private static final String addressPromptSuffix = " machine. ";
}
