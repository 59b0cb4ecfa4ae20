/*
 * Wizard page that asks for the remote address, held in a RemoteConnectionPanel that has no port
 * input and starts on a direct connection. The Next button advances only once the panel's
 * validateInput() passes. showError is how this page, passed to the panel as its first constructor
 * argument, shows a warning and moves focus to the component in question. Callers then read
 * getAddress() and isAddressConfigured(), and applyToSession writes the panel's settings into a
 * SessionConfig, adding the profiling port and manual port mode when an SSH tunnel was chosen.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.remote.RemoteConnectionPanel;
import com.zendeno.frontend.session2.ErrorReporter;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.platform.Platform;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.TunnelType;
import com.zendeno.ssh.ProfilingPortMode;
import com.zendeno.ssh.TunnelSettings;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RemoteSetup extends WizardPage implements ErrorReporter {
    /**
     * Public name set on the address panel in createControls, letting other code locate the panel
     * by its component name.
     */
    public static final String ADDRESS_COMPONENT_NAME = "address";

    private static final String CLASS_NAME = RemoteSetup.class.getName();

    private RemoteConnectionPanel addressField;

    public RemoteSetup(WizardContext wizard) {
        super(wizard, CLASS_NAME);

        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only Next is gated: if validation fails, the event is dropped and the page stays, while
        // every other button goes to the superclass unchanged.
        if (e.getSource() == nextButton) {
            if (addressField.validateInput()) {
                super.actionPerformed(e);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Reports whether SSH is selected in the panel, not whether an address was entered.
     */
    public boolean isAddressConfigured() {
        return addressField.isSshSelected();
    }

    public String getAddress() {
        return addressField.getRemoteAddress();
    }

    @Override
    public String getTitle() {
        return "Remote address";
    }

    @Override
    protected String getSubtitle() {
        return "Specify the remote address";
    }

    @Override
    protected void createControls() {
        super.createControls();

        // NO_PORT keeps the port out of this panel, since the port arrives separately through
        // applyToSession; DIRECT is the starting tunnel type.
        addressField = new RemoteConnectionPanel(this, RemoteConnectionPanel.PortMode.NO_PORT);
        addressField.setRemoteType(TunnelType.DIRECT);
        addressField.setName(ADDRESS_COMPONENT_NAME);
    }

    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));
        // hideOverlay() returns the platform whose description is placed in the instruction text.
        Platform platform = getWizard().hideOverlay();
        result.add(new PlainTextArea("Please configure the connection to the remote " + platform.getDescription() +
				        " machine with a direct connection or an SSH tunnel."),
            "growx");

        result.add(addressField, "growx");
        return result;
    }

    @Override
    public void showError(String errorMessage, JComponent component) {
        // After the warning, focus goes to the component passed in, so the user lands on the field
        // to correct.
        IconLoader.showMessage(this, errorMessage, null, JOptionPane.WARNING_MESSAGE);
        component.requestFocus();
    }

    /**
     * For SSH, the port passed in and MANUAL mode are written into the session's SSH config after
     * the panel has saved its settings, so with port 8849 the SSH config ends with port 8849. A
     * direct connection leaves the SSH config as saveSettings left it.
     */
    public void applyToSession(SessionConfig session, int port) {
        addressField.saveSettings(session);

        if (addressField.getRemoteType() == TunnelType.SSH) {
            TunnelSettings tunnelSettings = session.getSshConfig();
            tunnelSettings.setPort(port);
            tunnelSettings.setSshMode(ProfilingPortMode.MANUAL);
        }
    }
}
