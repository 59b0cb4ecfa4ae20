package com.welneria.ssh.ui;

import com.welneria.framework.gui.Buttons;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.welneria.framework.gui.undo.BasePanel;
import com.welneria.framework.listener.ModifiedListener;
import com.welneria.ssh.config.AuthenticationType;
import com.welneria.ssh.config.SshHostEntry;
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

/** Panel for editing an SSH host configuration. */
public class SshHostPanel extends TransparentPanel {

	/** Key for the user name field */
	public static final String USER_NAME_KEY = "sshUser";
	/** Key for the hostname field */
	public static final String HOST_KEY = "sshHost";
	/** Key for the SSH host port field */
	public static final String PORT_KEY = "sshPort";
	/** Key for the SSH key file field */
	public static final String KEY_FILE_KEY = "keyFile";

	/** Creates an empty SSH edit panel. */
	public SshHostPanel() {
		// With a null owner and a null listener, edits never report a change, because
		// notifyModified skips a null listener.
		this(null, null);
	}

	/** Creates the SSH edit panel.
	 * @param owner the parent panel
	 * @param listener listener for change events */
	public SshHostPanel(final TransparentPanel owner,
			final ModifiedListener listener) {
		super(owner);
		changeListener = listener;
		// Components must exist before layout and listeners use them, so these three calls cannot
		// be reordered.
		createComponents();
		layoutComponents();
		addListeners();
	}

	/** Creates the panel's components. */
	private void createComponents() {
		userField = new BasePanel();
		userField.setName(USER_NAME_KEY);
		hostField = new BasePanel();
		hostField.setName(HOST_KEY);
		portField = new NumberTextField(6);
		portField.setName(PORT_KEY);
		// The reset button restores port 22 here.
		resetButton = FormValidation.createResetButton(portField, 22);
		authCombo = new EnumRadioButtonGroup<>(AuthenticationType.values());
		keyFileField = new BasePanel();
		keyFileField.setName(KEY_FILE_KEY);
		browseButton = Buttons.createSquareButton();
	}

	/** Lays out the user interface components. */
	private void layoutComponents() {
		makeWrapperTransparent(this);
		setLayout(new MigLayout(//
				"insets 0, wrap, hidemode 3", //
				"[][grow]"//
		));

		add(makeWrapperTransparent(new JLabel(Messages.getString("user.name.label"))));
		add(makeTextFieldTransparent(userField), "growx");

		add(makeWrapperTransparent(new JLabel(Messages.getString("host.label"))));
		add(makeTextFieldTransparent(hostField), "growx");

		add(makeWrapperTransparent(new JLabel(Messages.getString("ssh.port.label"))));
		add(makeTextFieldTransparent(portField), "split");
		add(makeButtonTransparent(resetButton), "wrap");

		add(makeWrapperTransparent(new JLabel(Messages.getString("authentication.label"))));
		// Each row's label is added first, and the layout's "wrap" on two columns then moves the
		// next component to a new row.
		add(makeWrapperTransparent(makeWrapperTransparent(authCombo.getButton(AuthenticationType.PASSWORD))));

		// "skip" leaves the label column empty, so the private key option lines up under the
		// password option.
		add(makeWrapperTransparent(makeWrapperTransparent(authCombo.getButton(AuthenticationType.PRIVATE_KEY))),
				"skip, split");
		// The key file field is shown only while the private key option is selected, and the
		// layout's "hidemode 3" takes up no space for it when hidden.
		JComponent dependentControl = SwingUtils.bindToToggleVisibility(keyFileField,
				authCombo.getToggleButton(AuthenticationType.PRIVATE_KEY));
		add(makeWrapperTransparent(dependentControl), "growx, gapright 0");
		add(makeButtonTransparent((JButton) SwingUtils.attachTo(browseButton, keyFileField)));
	}

	/** Adds the listeners. */
	private void addListeners() {
		addChangeListener(hostField);
		addChangeListener(portField);
		authCombo.addActionListener((ActionListener) _ -> notifyModified());
		addChangeListener(userField);
		addChangeListener(keyFileField);

		browseButton.addActionListener(_ -> browseForKey());
	}

	/** Shows the dialog to locate the private key file. */
	private void browseForKey() {
		// ensure last directory has a correct value
		if (lastKeyDirectory == null) {
			// The first browse starts in ~/.ssh, or in the home directory if that does not exist.
			// The field is static, so later panels reuse the last directory picked.
			lastKeyDirectory = new File(System.getProperty("user.home"), ".ssh");
			if (!lastKeyDirectory.exists()) {
				lastKeyDirectory = lastKeyDirectory.getParentFile();
			}
		}
		FileChooser chooser = FileChooser.create().parent(this)//
				.currentDirectory(lastKeyDirectory)//
				.title(Messages.getString("locate.private.key.file.title"));

		if (chooser.select()) {
			File key = chooser.getSelectedFile();
			// The parent directory of the chosen key is remembered for the next browse.
			lastKeyDirectory = key.getParentFile();
			keyFileField.setText(key.toString());
		}
	}

	/** Hooks a text field to the change listener.
	 * @param field the field to check for change events */
	private void addChangeListener(final JTextField field) {
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent e) {
				notifyModified();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				notifyModified();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				notifyModified();
			}
		});
	}

	/** Reports a modified event to the listener. */
	private void notifyModified() {
		// Programmatic loads set updatingFromSettings, so filling the fields does not report a
		// user modification.
		if (!updatingFromSettings&&changeListener!=null) {
			changeListener.modified();
		}
	}

	/** Loads the host configuration.
	 * @param hop the configuration to load */
	public void loadSettings(final SshHostEntry hop) {
		// The flag is cleared in finally so that a failing setter cannot leave change
		// notifications switched off.
		updatingFromSettings = true;
		try {
			hostField.setText(hop.getHostName());
			portField.setText(String.valueOf(hop.getPort()));
			authCombo.setValue(hop.getAuthentication());
			userField.setText(hop.getUserName());
			keyFileField.setText(hop.getKeyFile());
		} finally {
			updatingFromSettings = false;
		}
	}

	/** Saves the host configuration.
	 * @param hop the location in which to save the configuration */
	public void saveSettings(final SshHostEntry hop) {
		hop.normalizePath(hostField.getText().trim());
		String portText = portField.getText();
		// An empty port leaves the entry's existing port unchanged. Text that is not a number
		// would throw here, so the port should be validated first.
		if (!portText.isEmpty()) {
			hop.setPort(Integer.parseInt(portText));
		}
		hop.setAuthentication(authCombo.getValue());
		hop.setUserName(userField.getText().trim());
		hop.setKeyFile(keyFileField.getText().trim());
	}

	/** Focuses the field. */
	public void focusField(String property) {
		JComponent field = findField(property);
		if (field!=null) {
			field.requestFocus();
		}
	}

	/** Looks up the property field.
	 * @param property name of the property
	 * @return field for that property, or {@code null} if not known */
	private JComponent findField(String property) {
		switch (property) {
			// These property names differ from the component name keys, except the key file, which
			// uses KEY_FILE_KEY for both.
			case "hostName":
				return hostField;
			case "port":
				return portField;
			case "userName":
				return userField;
			case KEY_FILE_KEY:
				return keyFileField;
		}
		return null;
	}

	/** Directory listed in the dialog for showing private key files. */
	private static File lastKeyDirectory = null;

	/** Listener for change events */
	private ModifiedListener changeListener;
	/** Flag that remembers when updating from the local settings */
	private boolean updatingFromSettings;
	/** Field for a user name */
	private JTextField userField;
	/** Field for a host name */
	private JTextField hostField;
	/** Field for a port number */
	private NumberTextField portField;
	/** Button to reset the port number */
	private JButton resetButton;
	/** Button group to choose the authentication method */
	private EnumRadioButtonGroup<AuthenticationType> authCombo;
	/** Field to specify the private key file */
	private JTextField keyFileField;
	/** Button to browse for private key files */
	private JButton browseButton;
}
