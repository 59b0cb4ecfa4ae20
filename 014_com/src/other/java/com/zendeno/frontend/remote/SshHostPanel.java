/*
 * Form for one SSH hop: user name, host, SSH port with a default button, authentication method,
 * and a private-key file with a browse button. loadFrom and saveTo move values between the widgets
 * and an SshHostEntry. Every edit to a text field or the auth selection calls the
 * ModifiedListener, except while loadFrom runs. Styling comes from the owner component when one is
 * given. The folder of the last chosen key file is kept in a static field shared by all instances.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.listedit.ThemedPanel;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.welneria.framework.util.ModifiedListener;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.ssh.AuthMethod;
import com.zendeno.ssh.SshHostEntry;

import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Panel in the SSH tunnel configuration that prompts for the host name, port and authentication info
 */
public class SshHostPanel extends ThemedPanel {
    //-----------------------------------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------------------------------

    public static final String USER_KEY = "sshUser";
    public static final String HOST_KEY = "sshHost";
    public static final String PORT_KEY = "sshPort";

    //-----------------------------------------------------------------------------------------------------------------
    // Class data
    //-----------------------------------------------------------------------------------------------------------------

    private static File lastKeyDir = null;

    //-----------------------------------------------------------------------------------------------------------------
    // Instance data
    //-----------------------------------------------------------------------------------------------------------------

    private JComponent owner;
    /**
     * May be null; notifyModified checks it before every call.
     */
    private ModifiedListener listener;

    private JTextField userNameField;
    private JTextField hostField;
    private DigitTextField portField;
    private JButton defaultPortButton;
    private RadioButtonGroup<AuthMethod> authSelector;
    private JTextField keyFileField;
    private JButton browseKeyButton;

    /**
     * True only inside loadFrom, so notifications caused by setText there are suppressed.
     */
    private boolean loading;

    //-----------------------------------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------------------------------

    public SshHostPanel( ) {
        // A null owner makes isStyled false, and a null listener means edits notify nobody.
        this(null, null);
    }

    public SshHostPanel(JComponent owner, ModifiedListener listener) {
        this.owner = owner;
        this.listener = listener;

        // Components are created before layout and listener wiring, since both use the fields.
        createComponents();
        layoutComponents();
        bindActions();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Inner classes
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------------------------------

    private void layoutComponents() {
        // top level panel
        styleComponent(this);
        // Two columns, labels and a growing field column. hidemode 3 gives invisible components no
        // space in the layout.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));

        // user
        add(styleComponent(new JLabel("User name:")), "newline");
        add(styleComponent(userNameField), "growx");

        // host
        add(styleComponent(new JLabel("Host:")));
        add(styleComponent(hostField), "growx");

        // port
        add(styleComponent(new JLabel("SSH port:")));
        // split keeps the port field and the default-port button in one cell row, and the button's
        // wrap ends the row.
        add(styleComponent(portField), "split");

        add(styleComponent(defaultPortButton), "wrap");

        // authentication
        add(styleComponent(new JLabel("Authentication:")));
        add(styleComponent(styleComponent(authSelector.labelOf(AuthMethod.PASSWORD))));

        // skip leaves the label column empty, so the PRIVATE_KEY button sits under PASSWORD and
        // shares its row with the key field and browse button.
        add(styleComponent(styleComponent(authSelector.labelOf(AuthMethod.PRIVATE_KEY))), "skip, split");

        // The key field is bound to the PRIVATE_KEY button, and gapright 0 puts the browse button
        // right next to it.
        add(styleComponent(SwingLafUtils.bindToToggle(keyFileField, authSelector.buttonOf(AuthMethod.PRIVATE_KEY))), "growx, gapright 0");

        // The browse button's visibility is bound to the key field.
        add(styleComponent(SwingLafUtils.bindVisible(browseKeyButton, keyFileField)));
    }

    private void bindActions() {
        listenForChanges(hostField);
        listenForChanges(portField);

        // A change of authentication method counts as a modification, just like text edits.
        authSelector.addListener((ActionListener)e -> {
            notifyModified();
        });

        listenForChanges(userNameField);

        listenForChanges(keyFileField);
        browseKeyButton.addActionListener(e -> {
            browseKeyFile();
        });
    }

    private void browseKeyFile() {
        // On first use the chooser starts in the .ssh folder under the user's home, or in the home
        // folder when .ssh is missing. After that, the folder of the last chosen key is reused by
        // every panel.
        if (lastKeyDir == null) {
            lastKeyDir = new File(System.getProperty("user.home"), ".ssh");
            if (!lastKeyDir.exists()) {
                lastKeyDir = lastKeyDir.getParentFile();
            }
        }

        FileChooser chooser = FileChooser.create().parent(this).
                currentDirectory(lastKeyDir).title("Locate private key file");

        // A cancelled chooser leaves both the field and lastKeyDir unchanged.
        if (chooser.select()) {
            File keyFile = chooser.getSelectedFile();
            lastKeyDir = keyFile.getParentFile();
            // Setting the text fires the document listener, so choosing a file reports a
            // modification.
            keyFileField.setText(keyFile.toString());
        }
    }

    private void listenForChanges(JTextField field) {
        // All three document events notify. A setText on a non-empty field fires a removal and
        // then an insertion, so it reports two modifications.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyModified();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyModified();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                notifyModified();
            }
        });
    }

    private void notifyModified() {
        // Suppressed while loading or when no listener was given.
        if (!loading && listener != null) {
            listener.modified();
        }
    }

    public void loadFrom(SshHostEntry entry) {
        loading = true;
        // finally resets the flag even if a setter throws; otherwise every later edit would stay
        // silent.
        try {
            hostField.setText(entry.getHostName());
            portField.setText(String.valueOf(entry.getPort()));
            authSelector.setSelected(entry.getAuthentication());
            userNameField.setText(entry.getUserName());
            keyFileField.setText(entry.getKeyFile());
        } finally {
            loading = false;
        }
    }

    public void saveTo(SshHostEntry entry) {
        // The host, user name and key file are trimmed before storing; the port text is not.
        entry.setHostName(hostField.getText().trim());

        String text = portField.getText();
        // An empty port field leaves the entry's port unchanged. Digits beyond int range make
        // parseInt throw NumberFormatException.
        if (!text.isEmpty()) {
            entry.setPort(Integer.parseInt(text));
        }

        entry.setAuthentication(authSelector.getSelected());
        entry.setUserName(userNameField.getText().trim());

        // The key file is stored whatever authentication method is selected.
        entry.setKeyFile(keyFileField.getText().trim());
    }

    @Override
    protected boolean isStyled() {
        // Only a panel with an owner is styled, and the owner is then the style source.
        return owner != null;
    }

    @Override
    protected JComponent getStyleSource() {
        return owner;
    }

    public void focusField(String key) {
        JComponent component = fieldByKey(key);
        if (component != null) {
            component.requestFocus();
        }
    }

    private JComponent fieldByKey(String key) {
        switch (key) {
            // These keys differ from the component names set in createComponents; for example,
            // "hostName" here versus HOST_KEY "sshHost".
            case "hostName":
                return hostField;

            case "port":
                return portField;

            case "userName":
                return userNameField;

            case "keyFile":
                return keyFileField;
        }
        return null;
    }

    private void createComponents() {
        userNameField = new UndoableTextField();
        userNameField.setName(USER_KEY);

        hostField = new UndoableTextField();
        hostField.setName(HOST_KEY);

        portField = new DigitTextField(6);
        portField.setName(PORT_KEY);
        // 22 is the standard SSH port.
        defaultPortButton = Validators.createDefaultButton(portField, 22);

        // One radio button per AuthMethod value.
        authSelector = new RadioButtonGroup<AuthMethod>(AuthMethod.values());

        keyFileField = new UndoableTextField();
        browseKeyButton = StyledListCellRendererBase.createBrowseButton();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // SwingUtilities wrappers
    //-----------------------------------------------------------------------------------------------------------------

}
