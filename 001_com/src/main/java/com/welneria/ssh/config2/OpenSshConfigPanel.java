/*
 * Wizard page for connecting through the installed OpenSSH client. It collects a host name or
 * config alias, a user and a port that are each switched on by a checkbox, and free-form extra
 * command-line options, plus the auth options panel for SSH tunnels. loadStep and saveStep copy
 * these values to and from the RemoteConfig's OpenSshConfig. saveStep also sets the config's own
 * host name to the loopback address. The Choose button parses the OpenSSH config files and lets
 * the user pick one concrete host into the host field through a reused SshConfigDialog.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.widgets.FormTextField;
import com.welneria.ssh.config.SshConfigMessages;
import com.welneria.ssh.config.OpenSshConfig;
import com.welneria.ssh.config.RemoteConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class OpenSshConfigPanel extends SshStepEditor {

    public static final String HOST_FIELD_NAME = "sshHost";
    public static final String CHOOSE_BUTTON_NAME = "chooseButton";
    public static final String USER_CHECKBOX_NAME = "sshUserCheckbox";
    public static final String USER_FIELD_NAME = "sshUser";
    public static final String PORT_CHECKBOX_NAME = "sshPortCheckbox";
    public static final String PORT_FIELD_NAME = "sshPort";
    public static final String OPTIONS_FIELD_NAME = "sshOptions";
    private static final String CLASS_NAME = OpenSshConfigPanel.class.getName();
    private JTextField hostField;
    private JButton chooseButton;
    private JCheckBox userCheckBox;
    private JTextField userField;
    private JCheckBox portCheckBox;
    private NumberTextField portField;
    private JButton portResetButton;
    private JTextField optionsField;
    private AuthPanel sshOptionsPanel;
    private SshConfigDialog configDialog;

    public OpenSshConfigPanel(SshTunnelWizard ctr) {
        super(ctr, CLASS_NAME);
        initPage();
    }

    @Override
    protected String getPageTitle() {
        return SshMessages.getString("configure.openssh.host.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        hostField = new FormTextField();
        hostField.setName(HOST_FIELD_NAME);
        chooseButton = new JButton(Messages.getString("choose.action"));
        chooseButton.setName(CHOOSE_BUTTON_NAME);
        // The button runs chooseHostFromConfig, which may replace the host field text.
        chooseButton.addActionListener(e -> chooseHostFromConfig());
        userCheckBox = new JCheckBox(SshMessages.getString("user.name.label"));
        userCheckBox.setName(USER_CHECKBOX_NAME);
        userField = ComponentUtil.enabledBy(new FormTextField(), userCheckBox);
        userField.setName(USER_FIELD_NAME);
        portCheckBox = new JCheckBox(SshMessages.getString("ssh.port.label"));
        portCheckBox.setName(PORT_CHECKBOX_NAME);
        portCheckBox.setName(PORT_FIELD_NAME);
        portField = ComponentUtil.enabledBy(new NumberTextField(6), portCheckBox);
        portField.setName(PORT_FIELD_NAME);
        // The reset button writes 22 into the port field and, like the field, is passed to
        // enabledBy with the port checkbox.
        portResetButton = ComponentUtil.enabledBy(SshFieldUtil.createResetButton(portField, 22), portCheckBox);
        optionsField = new FormTextField();
        optionsField.setName(OPTIONS_FIELD_NAME);
        sshOptionsPanel = getConfig().createAuthPanel();
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new HtmlLabel(getConfig().getWizardTitle() + SshMessages.getHtml("openssh.header",
                "<p>\n" +
                "Your OpenSSH installation and config file will be used to make the connection, so the user and port settings\n" +
                "are optional and will be taken from the config file if available.\n" +
                "</p>")), "spanx, growx, wrap para");
        panel.add(new JLabel(SshMessages.getString("host.label")));
        panel.add(hostField, "growx, split");
        // The {0} placeholder in the help text is filled with the Choose button's own label.
        HelpText.addWithHelp(chooseButton, panel, SshMessages.buildHtml("ssh.choose.info",
                "Enter the host name as you would on the command line when using the OpenSSH executables. The host name can also be an\n" +
                "alias as defined in your OpenSSH config file.\n" +
                "<p>\n" +
                "With the \"{0,comment:name of the Edit button}\" button, you can select one of the concrete hosts that are configured\n" +
                "in the OpenSSH config file.\n" +
                "</p>").format(chooseButton.getText()));
        panel.add(userCheckBox, "newline");
        panel.add(userField, "growx");
        panel.add(portCheckBox);
        panel.add(portField, "split");
        panel.add(portResetButton, "wrap");
        panel.add(new JLabel(SshMessages.getString("openssh.options.label")), "newline");
        HelpText.addWithHelp(optionsField, "growx", panel, SshMessages.getHtml("openssh.options.info",
                "This text field takes arbitrary additional arguments to the OpenSSH executable that you would specify on the command\n" +
                "line.\n" +
                "<p>This is especially useful when you are following instructions given by a tutorial, for example on how to tunnel an SSH\n" +
                "connection through AWS session manager.\n" +
                "</p>\n"));
        // Only tunnel setups get the auth options; loadStep, saveStep and isPageValid make the
        // same check before touching that panel.
        if (isSshTunnel()) {
            panel.add(sshOptionsPanel, "newline para, growx, spanx");
        }
        return panel;
    }

    @Override
    protected void loadStep(RemoteConfig config) {
        OpenSshConfig openSsh = config.getOpenSsh();
        hostField.setText(openSsh.getHostName());
        // User and port values are restored even when their checkbox is off, so turning a checkbox
        // back on shows the earlier value.
        userCheckBox.setSelected(openSsh.isUseUserName());
        userField.setText(openSsh.getUserName());
        portCheckBox.setSelected(openSsh.isUsePort());
        portField.setText(String.valueOf(openSsh.getPort()));
        optionsField.setText(openSsh.getOptions());
        if (isSshTunnel()) {
            sshOptionsPanel.loadStep(config);
        }
    }

    @Override
    protected void saveStep(RemoteConfig config) {
        OpenSshConfig openSsh = config.getOpenSsh();
        openSsh.setHostName(hostField.getText());
        openSsh.setUseUserName(userCheckBox.isSelected());
        // The user name and port are stored regardless of their checkboxes; separate use flags
        // record whether each one is switched on.
        openSsh.setUserName(userField.getText());
        openSsh.setUsePort(portCheckBox.isSelected());
        String text = portField.getText();
        // An empty port field leaves the stored port as it was instead of failing to parse.
        if (!text.isEmpty()) {
            openSsh.setPort(Integer.parseInt(text));
        }
        openSsh.setOptions(optionsField.getText());
        // As on the direct page, the config's own host name becomes the loopback address, while
        // the real target is kept in the OpenSSH settings.
        config.setHostName("127.0.0.1");
        if (isSshTunnel()) {
            sshOptionsPanel.saveStep(config);
        }
    }

    @Override
    public boolean isPageValid() {
        // Checks run in field order and stop at the first failure, which reports an alert through
        // invalidData and points at that field.
        if (hostField.getText().isBlank()) {
            invalidData(SshConfigMessages.getString("enter.host.name.alert"), hostField);
            return false;
        }
        // A user name is required only when its checkbox is selected.
        if (userCheckBox.isSelected() && userField.getText().isBlank()) {
            invalidData(SshConfigMessages.getString("enter.user.name.alert"), userField);
            return false;
        }
        String text = portField.getText();
        int port;
        // Empty or non-numeric text becomes 0, which the range check below rejects. For example,
        // "abc" gives 0, and "70000" parses but exceeds 65535, so both fail when the port checkbox
        // is on.
        try {
            port = Integer.parseInt(text);
        } catch (NumberFormatException e2) {
            port = 0;
        }

        if (portCheckBox.isSelected() && (port <= 0 || port > 65535)) {
            invalidData(SshConfigMessages.getString("enter.port.value.alert"), portField);
            return false;
        }

        if (isSshTunnel()) {
            if (!sshOptionsPanel.validateFields(this)) {
                return false;
            }
        }
        return super.isPageValid();
    }

    private void chooseHostFromConfig() {
        // The config files are parsed again on each click. A null result leads to the not-found
        // alert, which lists the default file paths.
        SshConfig sshConfig = SshConfig.load();
        List<Path> configFiles = SshConfig.defaultConfigFiles();

        if (sshConfig != null) {
            // The dialog is built once and reused; only its item list is refreshed on later
            // clicks.
            if (configDialog == null) {
                configDialog = new SshConfigDialog(BaseFrame.getActiveWindow(), configFiles);
            }

            configDialog.setItems(sshConfig.listConcreteHosts());
            configDialog.setVisible(true);

            // A cancelled dialog leaves the host field as it was.
            if (!configDialog.isCancelled()) {
                String selectedHost = configDialog.getSelectedValue();
                hostField.setText(selectedHost);
            }
        } else {
            // Each default config path goes on its own line below the alert text.
            String pathText = (String) configFiles.stream().map(Path::toString).collect(Collectors.joining("\n"));
            AppContext.getInstance().showAlert(this, SshMessages.getString("openssh.config.files.not.found.alert"),
                    SshMessages.getString("openssh.config.files.not.found.content") + "\n\n" + pathText, JOptionPane.WARNING_MESSAGE);
        }
    }

}
