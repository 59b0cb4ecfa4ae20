/*
 * Collects the host name or IP address of the remote machine and blocks Next while the field is
 * blank. The prompt is built from the platform stored in the wizard context, so that platform must
 * be non-null when this page's content is created. getAddress returns the trimmed entry.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.Platform;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class RemoteAddressStep extends WizardPage {
    private static final String PAGE_ID = RemoteAddressStep.class.getName();

    private static final String REMOTE_PREFIX = "Please enter the IP address or the DNS name of the remote ";
    private static final String REMOTE_SUFFIX = " machine. ";

    private JTextField addressField;

    public RemoteAddressStep(WizardContext wizardContext) {
        super(wizardContext, PAGE_ID);
        setupGui();
    }

    public String getAddress() {
        return addressField.getText().trim();
    }

    public void clearAddress() {
        addressField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextButton) {
            // Blank or whitespace-only text such as "  " is rejected. The event is dropped so the
            // wizard stays here, and focus returns to the field. No format check is made, so any
            // non-blank text passes.
            if (addressField.getText().trim().length() > 0)
                super.actionPerformed(e);
            else  {
                FrontendUtil.showMessage(getContext(), "Please enter the IP address or the DNS name of the remote machine.", JOptionPane.ERROR_MESSAGE);
                addressField.requestFocus();
            }
        } else
            super.actionPerformed(e);
    }

    @Override
    public String getTitle() {
        return "Remote address";
    }

    @Override
    protected String getHeading() {
        return "Specify the remote adress";
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The field is created in initialize because createContent adds it to the panel, so
        // initialize must run first.
        addressField = new JTextField("");
        addressField.setName("address");
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"));
        Platform platform = getContext().getPlatform();
        // The platform's description is placed between REMOTE_PREFIX and REMOTE_SUFFIX in the
        // prompt.
        String platformString = platform.getDescription();
        panel.add(new WrappingTextLabel(REMOTE_PREFIX + platformString + REMOTE_SUFFIX +
                ", e.g. 192.168.0.5 or \"server.mycorp.com\"."), "spanx, growx");
        panel.add(new JLabel("Remote address:"));
        panel.add(addressField, "growx");
        return panel;
    }
}
