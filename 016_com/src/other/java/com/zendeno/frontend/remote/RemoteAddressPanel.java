/*
 * Provides a wizard step where the user enters the remote machine's address in an AddressField
 * that starts in direct connection mode. The next button only moves on once the field accepts its
 * input. applyConnection copies the address into a Session, and for SSH it also stores the session
 * index in the tunnel settings and switches their port mode to manual.
 */
package com.zendeno.frontend.remote;

import com.welneria.remote.type.ConnectionType;
import com.welneria.common.ui.TextInput;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.common.Environment;
import com.zendeno.frontend.components.address.AddressField;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.wizard.WizardContext;
import com.zendeno.frontend.integration.wizard.WizardStep;
import com.zendeno.session.Session;
import com.zendeno.session.ssh.PortMode;
import com.zendeno.session.ssh.TunnelSettings;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RemoteAddressPanel extends WizardStep {
    /**
     * Passed to the wizard step base constructor.
     */
    private static final String CLASS_NAME = RemoteAddressPanel.class.getName();
    /**
     * Constant for the "address" name of the {@link RemoteAddressPanel}.
     */
    public static final String ADDRESS_NAME = "address";
    /**
     * The remote address field.
     */
    private AddressField addressField;

    /**
     * @param context the context.
     */
    public RemoteAddressPanel(WizardContext context) {
        super(context, CLASS_NAME);
        // Runs after the base constructor has finished.
        initialize();
    }

    /**
     * Handles action events from this panel.
     *
     * @param e the event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the next button is checked against the address; every other event is handled by the
        // base step without checks.
        if (e.getSource() == nextButton) {
            if (addressField.checkInput()) {
                super.actionPerformed(e);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * @return <code>true</code> if the remote address is valid.
     */
    public boolean isAddressValid() {
        return addressField.isInputValid();
    }

    /**
     * @return the address.
     */
    public String getAddress() {
        return addressField.getAddressText();
    }

    /**
     * @return the tab label.
     */
    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("remote.address.index.label");
    }

    @Override
    protected String getStepTitle() {
        return FrontendMessages.getMessage("specify.remote.address.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Plain input style, starting with a direct connection; the name lets the field be found
        // by ADDRESS_NAME.
        addressField = new AddressField(TextInput.Style.PLAIN, false);
        addressField.setConnectionType(ConnectionType.DIRECT);
        addressField.setName(ADDRESS_NAME);
    }

    @Override
    public JPanel createContent() {
        // A single growing column, with paragraph spacing after each row.
        JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));

        Environment environment = getContext().getEnvironment();
        // The help text names the product from the wizard context's environment.
        content.add(new HelpLabel(FrontendMessages.buildText("integration.remote.address", "Please configure the connection to the remote {0} machine with a direct connection or an SSH tunnel.").format(environment.getProductName())), "growx");
        content.add(addressField, "growx");
        return content;
    }

    /**
     * Applies settings to the given {@link Session} during connecting.
     *
     * @param s     the session.
     * @param index the session index.
     */
    public void applyConnection(Session s, int index) {
        addressField.applyTo(s);
        // A direct connection needs nothing beyond applyTo; only SSH also records the index and
        // sets the manual port mode.
        if (addressField.getConnectionType() == ConnectionType.SSH) {
            TunnelSettings tc = s.getTunnelSettings();
            tc.setSessionIndex(index);
            tc.setPortMode(PortMode.MANUAL);
        }
    }

}
