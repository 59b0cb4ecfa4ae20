package com.zendeno.frontend.session.tunnel;

import com.welneria.framework.gui.ErrorHandler;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.PortField;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.ssh.config2.ProxyType;
import com.welneria.ssh.config2.SshFieldUtil;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The SOCKS proxy of a session's connection. Its check box, {@link #getLabel()}, is placed by the
 * caller in the label column; host, port and reset button follow it.
 */
public class TunnelPanel extends JPanel {

    public static final String SOCKS_CHECKBOX_NAME = "socksCheckBox";
    public static final String SOCKS_HOST_FIELD_NAME = "socksHostField";
    public static final String SOCKS_PORT_FIELD_NAME = "socksPortField";

    private final boolean compact;

    private JCheckBox socksCheckBox;
    private JTextField hostField;
    private PortField portField;
    private JButton resetButton;

    /**
     * @param compact whether the note follows the port instead of standing before it
     */
    public TunnelPanel(boolean compact) {
        this.compact = compact;
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        socksCheckBox = new JCheckBox(FrontendMessages.getMessage("use.socks.proxy.checkbox"));
        socksCheckBox.setName(SOCKS_CHECKBOX_NAME);
        hostField = new JTextField();
        hostField.setName(SOCKS_HOST_FIELD_NAME);
        portField = new PortField(5);
        portField.setName(SOCKS_PORT_FIELD_NAME);
        portField.setText(String.valueOf(SessionConfig.DEFAULT_SOCKS_PORT));
        resetButton = SshFieldUtil.createResetButton(portField, SessionConfig.DEFAULT_SOCKS_PORT);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0", "[grow]"));
        add(bind(hostField), "split, growx");
        if (!compact) {
            addNote();
        }
        add(bind(new JLabel(FrontendMessages.getMessage("socks.port.label"))));
        add(bind(portField));
        add(bind(resetButton));
        if (compact) {
            addNote();
        }
    }

    private void addNote() {
        add(bind(new HelpLabel(FrontendMessages.getHtml("ssh.connection.socks",
                "SSH tunnel and Socks proxy can be used together. In that case, the SSH tunnel is tunneled again through the Socks proxy."),
                new JComponent[]{hostField, portField, resetButton})));
    }

    private <T extends JComponent> T bind(T component) {
        return SwingLafUtils.bindEnabled(component, socksCheckBox);
    }

    /**
     * @return the check box that switches the proxy on
     */
    public JCheckBox getLabel() {
        return socksCheckBox;
    }

    public void loadSettings(SessionConfig sessionConfig) {
        socksCheckBox.setSelected(sessionConfig.isUseSocks());
        hostField.setText(sessionConfig.getSocksHost());
        portField.setText(String.valueOf(sessionConfig.getSocksPort()));
    }

    /**
     * Host and port are stored only while the proxy is on, so they come back when it is switched
     * on again. Call after {@link #isValidFor(ErrorHandler)}.
     */
    public void saveSettings(SessionConfig sessionConfig) {
        sessionConfig.setUseSocks(socksCheckBox.isSelected());
        if (socksCheckBox.isSelected()) {
            sessionConfig.setSocksHost(hostField.getText().trim());
            sessionConfig.setSocksPort(Integer.parseInt(portField.getText().trim()));
        }
    }

    /**
     * @return true if the proxy is off or its host and port are valid; otherwise the handler is
     * told about the first invalid field
     */
    public boolean isValidFor(ErrorHandler errorHandler) {
        return !socksCheckBox.isSelected() || SshFieldUtil.validateHostAndPort(hostField, portField, ProxyType.SOCKS, errorHandler);
    }
}
