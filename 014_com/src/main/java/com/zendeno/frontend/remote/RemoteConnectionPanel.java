/*
 * Panel for choosing how to reach a remote profiling agent. A combo box of TunnelType values
 * switches a card layout between a direct host and port editor and an SSH tunnel summary with an
 * Edit button. Below that sits an optional SOCKS proxy host and port, tied to a checkbox. Loading
 * fills every card from a SessionConfig. Saving and validation use only the card for the selected
 * type, plus the SOCKS fields when their checkbox is ticked. PortMode decides whether port fields
 * are shown and where the per-type hint text appears.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.StyledPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.session2.ErrorReporter;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.TunnelType;
import com.zendeno.ssh.SshHostEntry;
import com.zendeno.ssh.TunnelSettings;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

// Used to configure the remote host
public class RemoteConnectionPanel extends JPanel {
    /**
     * Names given to components. The setName calls below use the same literal strings.
     */
    public static final String REMOTE_TYPE_NAME = "remoteType";
    public static final String EDIT_NAME = "edit";
    public static final String ADDRESS_NAME = "address";
    public static final String PORT_FIELD_NAME = "portTextField";
    public static final String DEFAULT_PORT_BUTTON_NAME = "defaultPortButton";
    private EnumComboBox<TunnelType> typeSelector;
    /**
     * Holds one card per mapped TunnelType, keyed so that the selected type picks the active card
     * for saving, validation and the address.
     */
    private EnumMap<TunnelType, ConnectionMode> modePanels;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JCheckBox socksCheckBox;
    private JTextField socksHost;
    private DigitTextField socksPort;
    private JButton socksDefaultButton;
    private ErrorReporter notifier;
    private HtmlTextPane hintLink;
    private ComponentGroup compactHint;
    /**
     * Kept so the inner card panels and updateHint can check the chosen mode after construction.
     */
    private PortMode layoutMode;

    public RemoteConnectionPanel(ErrorReporter reporter, PortMode portMode) {
        this.notifier = reporter;
        this.layoutMode = portMode;
        this.hintLink = new HtmlTextPane("");
        // Every activated link, whatever its href, opens FrontendApplication.FILES_URL through
        // Util.showUrl.
        this.hintLink.addHyperlinkListener(hyperlinkEvent -> {
            if(hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Util.showUrl(FrontendApplication.FILES_URL);
            }

        });
        this.typeSelector = new EnumComboBox<>(TunnelType.values());
        this.typeSelector.setName("remoteType");
        this.typeSelector.addSelectionListener(itemEvent -> {
            // Cards are shown by the enum constant's name, which matches the constraint used when
            // each card is added below. The hint text is then rebuilt for the new type.
            this.cardLayout.show(this.cardPanel, this.getRemoteType().name());
            this.updateHint();
        });
        this.cardPanel = new JPanel();
        this.cardLayout = new CardLayout();
        this.cardPanel.setLayout(this.cardLayout);
        this.modePanels = new EnumMap<>(TunnelType.class);
        this.modePanels.put(TunnelType.DIRECT, new DirectConnectionPanel());
        this.modePanels.put(TunnelType.SSH, new SshConnectionPanel());
        // Cards are added in EnumMap order, which is the enum declaration order of TunnelType.
        for (Map.Entry<TunnelType, ConnectionMode> cardEntry : this.modePanels.entrySet()) {
            this.cardPanel.add(cardEntry.getValue(), cardEntry.getKey().name());
        }

        // Groups both cards. In COMPACT mode its description carries the hint text set by
        // updateHint.
        this.compactHint = new ComponentGroup("", (JComponent[])this.modePanels.values().toArray(new JComponent[0]));
        this.socksCheckBox = SwingLafUtils.addColonToCheckBox(new JCheckBox("Use SOCKS proxy"));
        this.socksHost = new UndoableTextField();
        // The SOCKS port field is 6 columns wide and starts at 1080; its Default button sets it
        // back to 1080.
        this.socksPort = new DigitTextField(6);
        this.socksPort.setText(String.valueOf(1080));
        this.socksDefaultButton = Validators.createDefaultButton(this.socksPort, 1080);
        // MigLayout uses two columns, the second one growing, and wraps after each row.
        this.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        this.add(this.typeSelector);
        // The split lets the compact hint share a cell with the card panel.
        this.add(this.cardPanel, "split, growx");
        if(portMode == PortMode.COMPACT) {
            this.add(this.compactHint);
        }

        this.add(this.socksCheckBox, "newline");
        // Each SOCKS widget is wrapped through bindToCheckBox with the SOCKS checkbox.
        this.add(this.wrapWithSocks(this.socksHost), "split, growx");
        // The label width is matched to the "Profiling port:" label so the two port labels line
        // up.
        this.add(this.wrapWithSocks(this.alignPortLabel(new JLabel("Socks port:"))));
        this.add(this.wrapWithSocks(this.socksPort));
        this.add(this.wrapWithSocks(this.socksDefaultButton));
        this.add(this.wrapWithSocks(new ComponentGroup("SSH tunnel and Socks proxy can be used together. In that case, the SSH tunnel is tunneled again through the Socks proxy.", new JComponent[]{this.socksCheckBox, this.socksHost, this.socksPort, this.socksDefaultButton})));
        if(portMode == PortMode.FULL) {
            // Only FULL mode adds the hint pane, on its own paragraph row across all columns.
            this.add(this.hintLink, "newline para, spanx, growx");
        }

    }

    /**
     * COMPACT puts the text in the group description with 350 as the width argument. FULL and
     * NO_PORT both set the hint pane, but that pane is only added to the panel in FULL mode.
     */
    private void updateHint() {
        String text = this.buildHintText();
        if(this.layoutMode == PortMode.COMPACT) {
            this.compactHint.setDescription(text, 350);
        } else {
            this.hintLink.setText(text);
        }

    }

    private String buildHintText() {
        if(this.getRemoteType() == TunnelType.DIRECT) {
            // In COMPACT mode the word is plain text. Otherwise it is an anchor, which the
            // hyperlink listener set up in the constructor handles.
            String linkText = this.layoutMode == PortMode.COMPACT?"download":"<a href=\"#download\">download</a>";
            return ("If the profiling agent is not yet loaded in the target JVM, "
                    + linkText
                    + " the ZendeNo archive, " + "extract it on the remote machine and execute<br><br>") +
                    "&nbsp;&nbsp;<b>bin/jpenable</b><br><br>" +
                    "to prepare the JVM for profiling.<br><br>Take note of the assigned profiling port printed by jpenable " + "and enter it here.<br><br>" + "If the connection times out, check local, intermediate and remote firewalls. To circumvent firewalls, " + "you can set up an SSH tunnel.";
        } else {
            // Every type other than DIRECT gets the SSH tunnel text.
            return "The profiling agent setup on the remote side can be done automatically for Linux, macOS and Solaris. " + "The profiling agent will be installed in <tt>$HOME/.zendeno10</tt><br><br>" + "If the profiling agent is already loaded in the target JVM, you can configure a specific profiling port.";
        }
    }

    public TunnelType getRemoteType() {
        return this.typeSelector.getSelectedValue();
    }

    public void setRemoteType(TunnelType connectionType) {
        this.typeSelector.setSelectedValue(connectionType);
    }

    private JComponent alignPortLabel(JLabel label) {
        // The label keeps its own preferred height; only the width is replaced.
        Dimension preferredSize = label.getPreferredSize();
        preferredSize.width = this.createPortLabel().getPreferredSize().width;
        label.setPreferredSize(preferredSize);
        return label;
    }

    private Component wrapWithSocks(JComponent component) {
        return SwingLafUtils.bindToCheckBox(component, this.socksCheckBox);
    }

    private JLabel createPortLabel() {
        return new JLabel("Profiling port:");
    }

    /**
     * Every card loads, not just the selected one, so switching type later shows the stored values
     * for that type.
     */
    public void loadSettings(SessionConfig sessionConfig) {
        for (ConnectionMode mode : this.modePanels.values()) {
            mode.loadFrom(sessionConfig);
        }

        this.typeSelector.setSelectedValue(sessionConfig.getRemoteType());
        this.socksCheckBox.setSelected(sessionConfig.isUseSocks());
        this.socksHost.setText(sessionConfig.getSocksHost());
        this.socksPort.setText(String.valueOf(sessionConfig.getSocksPort()));
    }

    /**
     * Only the selected card writes to the config. The SOCKS host and port are written only when
     * the checkbox is ticked; otherwise the config keeps its previous values.
     */
    public void saveSettings(SessionConfig config) {
        TunnelType remoteType = this.getRemoteType();
        config.setRemoteType(remoteType);
        ConnectionMode mode = this.modePanels.get(remoteType);
        mode.saveTo(config);
        config.setUseSocks(this.socksCheckBox.isSelected());
        if(this.socksCheckBox.isSelected()) {
            config.setSocksHost(this.socksHost.getText());
            // Integer.parseInt throws on empty or non-numeric text. validateInput checks this
            // field through validatePort.
            config.setSocksPort(Integer.parseInt(this.socksPort.getText()));
        }

    }

    /**
     * A ticked SOCKS checkbox with a bad host or port returns false before the card is checked.
     * For example, ticked with an empty host reports the SOCKS host error and never validates the
     * card. Otherwise the selected card's validateSettings gives the result.
     */
    public boolean validateInput() {
        return this.socksCheckBox.isSelected() && !this.checkSocksFields(this.socksHost, this.socksPort, "socks proxy")?false:this.modePanels.get(this.getRemoteType()).validateSettings();
    }

    /**
     * Checks any host and port pair, not only the SOCKS one. The direct card reuses it with
     * "remote host".
     */
    private boolean checkSocksFields(JTextField hostField, DigitTextField portField, String name) {
        return Validators.validateHostAndPort(hostField, portField, name, this.notifier);
    }

    public boolean isSshSelected() {
        return this.typeSelector.getSelectedValue() == TunnelType.SSH;
    }

    public String getRemoteAddress() {
        return this.modePanels.get(this.getRemoteType()).getAddress();
    }

    /**
     * Host field plus profiling port with a Default button set to 8849. In NO_PORT mode the port
     * widgets are left out and the host field spans the row.
     */
    private class DirectConnectionPanel extends ConnectionMode {
        private JTextField hostField;
        private DigitTextField portField;
        private JButton portDefaultButton;

        public DirectConnectionPanel() {
            super();
            this.hostField = new UndoableTextField();
            this.hostField.setName("address");
            this.portField = new DigitTextField(6);
            this.portField.setName("portTextField");
            this.portDefaultButton = Validators.createDefaultButton(this.portField, 8849);
            this.portDefaultButton.setName("defaultPortButton");
            this.setLayout(new MigLayout("insets 0", "[grow][][][]"));
            boolean showPort = RemoteConnectionPanel.this.layoutMode != PortMode.NO_PORT;
            this.add(this.hostField, "growx" + (showPort?"":", spanx"));
            if(showPort) {
                this.add(RemoteConnectionPanel.this.createPortLabel());
                this.add(this.portField);
                this.add(this.portDefaultButton);
            }

        }

        @Override
        protected void loadFrom(SessionConfig sessionConfig) {
            this.hostField.setText(sessionConfig.getHost());
            int port = sessionConfig.getPort();
            // Zero or a negative stored port shows an empty field rather than the number.
            if(port > 0) {
                this.portField.setText(String.valueOf(port));
            } else {
                this.portField.setText("");
            }

        }

        @Override
        protected void saveTo(SessionConfig sessionConfig) {
            sessionConfig.setHost(this.hostField.getText());
            // In NO_PORT mode the port is not written, so the config keeps whatever port it had.
            if(RemoteConnectionPanel.this.layoutMode != PortMode.NO_PORT) {
                sessionConfig.setPort(Integer.parseInt(this.portField.getText()));
            }

        }

        @Override
        protected boolean validateSettings() {
            // NO_PORT validates the host only. Other modes also require a port from 1 to 65535.
            return RemoteConnectionPanel.this.layoutMode == PortMode.NO_PORT?Validators.validateHost(this.hostField, "remote host", RemoteConnectionPanel.this.notifier):RemoteConnectionPanel.this.checkSocksFields(this.hostField, this.portField, "remote host");
        }

        @Override
        public String getAddress() {
            return this.hostField.getText();
        }
    }

    /**
     * Holds its own TunnelSettings and shows its description in a styled summary. The settings are
     * edited in an SshTunnelDialog that is created on first use and then reused.
     */
    private class SshConnectionPanel extends ConnectionMode {
        private StyledPanel tunnelSummary;
        private JButton editButton;
        private TunnelSettings sshConfig;
        private SshTunnelDialog sshDialog;

        public SshConnectionPanel() {
            super();
            this.sshConfig = new TunnelSettings();
            this.tunnelSummary = new StyledPanel();
            this.editButton = new JButton("Edit");
            this.editButton.setName("edit");
            this.editButton.addActionListener(actionEvent -> this.openEditor());
            this.setLayout(new MigLayout("insets 0", "[grow][]"));
            this.add(this.tunnelSummary, "growx");
            this.add(this.editButton);
        }

        private void openEditor() {
            if(this.sshDialog == null) {
                // The flag tells the dialog whether port fields are wanted, which is false only in
                // NO_PORT mode.
                this.sshDialog = new SshTunnelDialog(RemoteConnectionPanel.this.layoutMode != PortMode.NO_PORT);
            }

            // The dialog edits this same settings object, so a snapshot is taken first to allow a
            // rollback.
            String snapshot = this.sshConfig.snapshot();
            this.sshDialog.setTunnelSettings(this.sshConfig);
            this.sshDialog.showWizard(StackedDialog.getTopDialog());
            // When runDialog returns true, the settings are restored from the snapshot. When it
            // returns false, the summary is refreshed to show the edits.
            if(this.sshDialog.runDialog()) {
                this.sshConfig.restore(snapshot);
            } else {
                this.refreshSummary();
            }

        }

        @Override
        protected void loadFrom(SessionConfig sessionConfig) {
            // Replaces the held settings with the ones built from the session config's SSH setup.
            this.sshConfig = sessionConfig.getSshConfig().asTunnelSettings();
            this.refreshSummary();
        }

        private void refreshSummary() {
            this.tunnelSummary.setStyledText(this.sshConfig.describe());
        }

        @Override
        protected void saveTo(SessionConfig sessionConfig) {
            // Hands the current TunnelSettings object to the session config.
            sessionConfig.setSshConfig(this.sshConfig);
        }

        @Override
        protected boolean validateSettings() {
            // At least one host entry is required. The error is anchored on the Edit button so
            // focus lands there.
            if(this.sshConfig.getHostEntries().isEmpty()) {
                RemoteConnectionPanel.this.notifier.showError("Please configure the SSH tunnel", this.editButton);
                return false;
            } else {
                return true;
            }
        }

        @Override
        public String getAddress() {
            // Returns the host name of the last entry: for entries [gateway, target] it gives
            // target's host name. It needs at least one entry, which is what validateSettings
            // checks.
            List hostList = this.sshConfig.getHostEntries();
            return ((SshHostEntry)hostList.get(hostList.size() - 1)).getHostName();
        }
    }

    /**
     * Contract for each remote card: load from and save to a SessionConfig, validate while
     * reporting errors through the notifier, and give the address shown for the connection.
     */
    private abstract class ConnectionMode extends JPanel {
        protected abstract void loadFrom(SessionConfig sessionConfig);

        protected abstract void saveTo(SessionConfig sessionConfig);

        protected abstract boolean validateSettings();

        public abstract String getAddress();
    }

    /**
     * FULL shows port fields and puts the hint at the bottom. COMPACT shows port fields and puts
     * the hint beside the card. NO_PORT hides the direct port field, validates the host only and
     * opens the SSH dialog without port fields.
     */
    public enum PortMode {
        FULL,
        COMPACT,
        NO_PORT
    }
}
