/*
 * Wizard page that collects the connection to a remote machine, either direct or through an SSH
 * tunnel, using a RemoteAttachPanel. createControls builds that panel, and createPanel places it
 * under a label naming the remote platform. actionPerformed lets Next proceed only when the panel
 * accepts its input. Callers then read the address or the direct flag, or call configureSession to
 * copy the chosen settings into a SessionConfig.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.shared.connection.ConnectionType;
import com.welneria.shared.ui.panel.PanelMode;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.tunnel.TunnelConfig;
import com.zendeno.backend.tunnel.TunnelMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.tunnel.RemoteAttachPanel;
import com.zendeno.platform.HostPlatform;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Page for choosing the remote address.
 */
public class RemoteAddressPage extends WizardPage {
    /**
     * Name assigned to the address panel in createControls.
     */
    public static final String ADDRESS_NAME = "address";

    private static final String CLASS_NAME = RemoteAddressPage.class.getName();

    /**
     * Created in createControls, and every other method here dereferences it, so createControls
     * must run before any of them.
     */
    private RemoteAttachPanel addressChooser;

    public RemoteAddressPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Only Next is gated: if validateInput returns false, the event is dropped and the page
        // stays. Back and other sources go straight to the base handler.
        if (ev.getSource() == nextButton) {
            if (addressChooser.validateInput())
                super.actionPerformed(ev);
        } else {
            super.actionPerformed(ev);
        }
    }

    public boolean isDirectConnection() {
        return addressChooser.isDirect();
    }

    public String getAddress() {
        return addressChooser.getAddress();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("remote.address.index.label");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("specify.remote.address.label");
    }

    @Override
    protected void createControls() {
        super.createControls();
        addressChooser = new RemoteAttachPanel(PanelMode.FULL, false);
        // The panel opens with the direct connection type selected.
        addressChooser.setConnectionType(ConnectionType.DIRECT);
        addressChooser.setName(ADDRESS_NAME);
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));
        // The label below calls getDisplayName on this value, so the wizard context must have a
        // remote platform before the panel is built.
        HostPlatform platform = getWizardContext().getRemotePlatform();

        panel.add(new MultiLineLabel(FrontendMessages.buildText("integration.remote.address",
                "Please configure the connection to the remote {0} machine with a direct connection " +
                "or an SSH tunnel.").format(platform.getDisplayName())), "growx");
        panel.add(addressChooser, "growx");

        return panel;
    }

    public void configureSession(SessionConfig session, int port) {
        // The panel writes its own settings into the session first, and the tunnel is adjusted
        // only afterwards.
        addressChooser.applyTo(session);
        // With an SSH connection, the port argument replaces the tunnel port and the tunnel mode
        // becomes MANUAL. For a direct connection the port argument is ignored.
        if (addressChooser.getConnectionType() == ConnectionType.SSH) {
            TunnelConfig tunnelConfig = session.getTunnelConfig();
            tunnelConfig.setPort(port);
            tunnelConfig.setMode(TunnelMode.MANUAL);
        }
    }
}
