/*
 * Reusable form for one SSH login: user, host, port with a reset-to-22 button, a choice of
 * password or private key, and a key file with a browse button. loadSettings and saveSettings copy
 * the fields to and from an AuthConfig, and focusField maps a validation key onto the matching
 * field. Every text or radio change is reported to an optional ModificationListener. These reports
 * are muted while loadSettings fills the fields, so loading is never reported as an edit.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.p.table.TransparentPanel;
import com.welneria.framework.gui.widgets.FormTextField;
import com.welneria.framework.util.ModificationListener;
import com.welneria.ssh.config.AuthConfig;
import com.welneria.ssh.config.AuthType;
import com.install4j.runtime.filechooser.FileChooser;

import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class SshCredentialsPanel extends TransparentPanel {

    public static final String USER_FIELD_NAME = "sshUser";
    public static final String HOST_FIELD_NAME = "sshHost";
    public static final String KEY_FILE_FIELD_NAME = "keyFile";
    public static final String PORT_FIELD_NAME = "sshPort";
    /**
     * Shared by all instances: the folder of the last chosen key file, so the next browse starts
     * there.
     */
    private static File lastDirectory = null;
    private ModificationListener changeListener;
    private JTextField userField;
    private JTextField hostField;
    private NumberTextField portField;
    private JButton portResetButton;
    private EnumRadioGroup<AuthType> authMethodBox;
    private JTextField keyFileField;
    private JButton browseKeyButton;
    /**
     * True only while loadSettings runs; fireModified checks it to drop events caused by setText.
     */
    private boolean updatingSettings;

    public SshCredentialsPanel() {
        // No parent and no listener, so changes are never reported.
        this(null, null);
    }

    public SshCredentialsPanel(TransparentPanel parent, ModificationListener changeListener) {
        super(parent);

        this.changeListener = changeListener;
        // The fields are created first, because layoutComponents and addListeners both use them.
        isStylingEnabled();
        layoutComponents();
        addListeners();
    }

    private void isStylingEnabled() {
        userField = new FormTextField();
        userField.setName(USER_FIELD_NAME);
        hostField = new FormTextField();
        hostField.setName(HOST_FIELD_NAME);
        portField = new NumberTextField(6);
        portField.setName(PORT_FIELD_NAME);
        portResetButton = SshFieldUtil.createResetButton(portField, 22);
        authMethodBox = new EnumRadioGroup<>(AuthType.values());
        keyFileField = new FormTextField();
        keyFileField.setName(KEY_FILE_FIELD_NAME);
        browseKeyButton = ButtonFactory.createBrowseButton();
    }

    private void layoutComponents() {
        styleComponent(this);
        // Two columns with wrap: each label takes the first column and its field the second, one
        // pair per row.
        this.setLayout(new MigLayout("insets 0, wrap, hidemode 0", "[][grow]"));
        this.add(styleComponent(new JLabel(SshMessages.getString("user.name.label"))));
        this.add(styleComponent(userField), "growx");
        this.add(styleComponent(new JLabel(SshMessages.getString("host.label"))));
        this.add(styleComponent(hostField), "growx");
        this.add(styleComponent(new JLabel(SshMessages.getString("ssh.port.label"))));
        this.add(styleComponent(portField), "split");
        this.add(styleComponent(portResetButton), "wrap");
        this.add(styleComponent(new JLabel(SshMessages.getString("authentication.label"))));
        this.add(styleComponent(styleComponent(authMethodBox.getButton(AuthType.PASSWORD))));
        // skip leaves the label column empty, so the private-key radio sits under the password
        // radio and shares its cell with the key file field and browse button.
        this.add(styleComponent(styleComponent(authMethodBox.getButton(AuthType.PRIVATE_KEY))), "skip, split");
        // The key file field is passed to enabledWhen with the private-key button's model, and the
        // browse button is passed to enableWith with the key file field.
        this.add(styleComponent(ComponentUtil.enabledWhen(keyFileField, authMethodBox.getButton(AuthType.PRIVATE_KEY).getModel())), "growx, gapright 0");
        this.add(styleComponent((JButton) ComponentUtil.enableWith(browseKeyButton, keyFileField)));
    }

    private void addListeners() {
        this.addChangeListener(this.hostField);
        this.addChangeListener(this.portField);
        // Radio buttons report through action events, and text fields report through their
        // documents.
        this.authMethodBox.addActionListenerToAll((ActionListener) e2 -> this.fireModified());
        this.addChangeListener(this.userField);
        this.addChangeListener(this.keyFileField);
        this.browseKeyButton.addActionListener(e2 -> this.browseKeyFile());
    }

    private void browseKeyFile() {
        // On first use, the chooser starts in ~/.ssh, or in the home folder when ~/.ssh does not
        // exist.
        if (lastDirectory == null) {
            lastDirectory = new File(System.getProperty("user.home"), ".ssh");
            if (!lastDirectory.exists()) {
                lastDirectory = lastDirectory.getParentFile();
            }
        }

        FileChooser chooser = FileChooser.create()
                .parent(this)
                .currentDirectory(lastDirectory)
                .title(SshMessages.getString("locate.private.key.file.title"));
        
        if (chooser.select()) {
            File selectedFile = chooser.getSelectedFile();
            // Remembers the chosen file's folder for the next browse from any panel.
            lastDirectory = selectedFile.getParentFile();
            this.keyFileField.setText(selectedFile.toString());
        }
    }

    private void addChangeListener(JTextField field) {
        // Insert, remove and attribute changes all count as a modification.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                SshCredentialsPanel.this.fireModified();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                SshCredentialsPanel.this.fireModified();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                SshCredentialsPanel.this.fireModified();
            }
        });
    }

    private void fireModified() {
        if (!this.updatingSettings && this.changeListener != null) {
            this.changeListener.modified();
        }
    }

    public void loadSettings(AuthConfig config) {
        this.updatingSettings = true;
        // finally clears the flag even if a setter throws, so later edits are still reported.
        try {
            this.hostField.setText(config.getHostName());
            this.portField.setText(String.valueOf(config.getPort()));
            this.authMethodBox.selectKey(config.getAuthentication());
            this.userField.setText(config.getUserName());
            this.keyFileField.setText(config.getKeyFile());
        } finally {
            this.updatingSettings = false;
        }
    }

    public void saveSettings(AuthConfig config) {
        // Host, user and key file are trimmed; for example, " host1 " is stored as "host1".
        config.setHostName(this.hostField.getText().trim());
        String text = this.portField.getText();
        // An empty port field keeps the config's existing port rather than failing to parse.
        if (!text.isEmpty()) {
            config.setPort(Integer.parseInt(text));
        }
        config.setAuthentication((AuthType) this.authMethodBox.getSelectedKey());
        config.setUserName(this.userField.getText().trim());
        config.setKeyFile(this.keyFileField.getText().trim());
    }

    /**
     * Keys that findField does not know are ignored without error.
     */
    public void focusField(String field) {
        JComponent fieldComponent = this.findField(field);
        if (fieldComponent != null) {
            fieldComponent.requestFocus();
        }
    }

    private JComponent findField(String field) {
        JTextField result;
        // Maps the keys hostName, port, userName and keyFile to their fields; any other key yields
        // null.
        switch (field) {
            case "hostName":
                result = this.hostField;
                break;
            case "port":
                result = this.portField;
                break;
            case "userName":
                result = this.userField;
                break;
            case "keyFile":
                result = this.keyFileField;
                break;
            default:
                result = null;
        }

        return result;
    }
}
