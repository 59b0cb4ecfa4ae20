/*
 * Wizard page for host-key verification. A checkbox turns verification on, and a known-hosts path
 * field, browse button, label and note are tied to it through SwingLafUtils.bindToToggleInverted.
 * applyConfig and saveConfig move the verify flag and the trimmed path between the page and
 * TunnelSettings. refresh shows the note only for tunnel modes other than DIRECT, reading the mode
 * from the wizard's shared settings. validateInput checks the path only while verification is
 * selected.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.ssh.TunnelMode;
import com.zendeno.ssh.TunnelSettings;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * SSH options page in the SSH tunnel configuration dialog where you can enable and configure
 * host verification
 */
public class SshOptionsPanel extends ValidatedPage {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	public static final String VERIFY_HOSTS_KEY = "verifyHosts";
	/**
	 * Same value as SshTunnelWizard.OPTIONS_KEY. It is used as the page key and as the page id for
	 * validateField.
	 */
	private static final String OPTIONS_KEY = "sshOptions";

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	private JCheckBox verifyHostsBox;
	private JTextField knownHostsField;
	private JButton browseHostsButton;
	private PlainTextArea noteLabel;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshOptionsPanel(SshTunnelWizard panel) {
		super(panel, OPTIONS_KEY);
		initializeComponents();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Load settings into the UI.
	 */
	@Override
	protected void applyConfig(TunnelSettings settings) {
		verifyHostsBox.setSelected(settings.isVerifyHosts());
		knownHostsField.setText(settings.getKnownHosts());
	}

	/**
	 * Save settings from the UI.
	 */
	@Override
	protected void saveConfig(TunnelSettings settings) {
		settings.setVerifyHosts(verifyHostsBox.isSelected());
		// The path is trimmed, so surrounding spaces typed in the field are not stored.
		settings.setKnownHosts(knownHostsField.getText().trim());
	}

	@Override
	protected String getTitle() {
		return "SSH options";
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		verifyHostsBox = new JCheckBox("Verify SSH hosts");
		verifyHostsBox.setName(VERIFY_HOSTS_KEY);

		knownHostsField = new UndoableTextField();

		browseHostsButton = StyledListCellRendererBase.createBrowseButton();

		// The note applies to several hosts, which is why refresh hides it in DIRECT mode.
		noteLabel = new PlainTextArea("All hosts in the SSH tunnel must be contained in the " +
				"selected known hosts file.");
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// Each click starts in .ssh under the user's home, falling back to the home folder when it
		// is missing. Unlike the key browser in SshHostPanel, no last folder is remembered.
		browseHostsButton.addActionListener(e -> {
			File dir = new File(System.getProperty("user.home"), ".ssh");
			if (!dir.exists()) {
				dir = dir.getParentFile();
			}

			// The chooser is parented to the page's dialog.
			FileChooser chooser = FileChooser.create().parent(getDialog()).currentDirectory(dir);
			// A cancelled chooser leaves the field unchanged; a selection replaces its text with
			// the file's path.
			if (chooser.select()) {
				knownHostsField.setText(chooser.getSelectedFile().getPath());
			}
		});
	}

	@Override
	public void refresh() {
		super.refresh();

		// showOverlay returns the wizard's shared settings, so the note follows the mode saved by
		// the mode page. For example, MULTI_HOP shows it and DIRECT hides it.
		boolean visible = getConnectionPanel().showOverlay().getTunnelMode() != TunnelMode.DIRECT;
		noteLabel.setVisible(visible);
	}

	/**
	 * Validate the input on this page.
	 */
	@Override
	public boolean validateInput() {
		// With the box unchecked, the path is never validated. With it checked, validateField must
		// accept the path before the base checks run.
		return (!verifyHostsBox.isSelected() || validateField(OPTIONS_KEY, knownHostsField, "known hosts file")) &&
				super.validateInput();
	}

	@Override
	protected JPanel buildPanel() {
		// Two columns: labels, then a growing field column.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));


		PlainTextArea areaCaption = new PlainTextArea("SSH can verify host keys against "
				+ "locally stored finger prints of the key to prevent man-in-the-middle attacks.");
		// The caption spans both columns and is followed by a paragraph gap.
		panel.add(areaCaption, "spanx, growx, wrap para");

		panel.add(verifyHostsBox, "spanx");

		// Indenting by one checkbox width lines up the dependent rows under the checkbox text.
		String fullIndent = "gapleft " + Dimens.CHECKBOX_WIDTH;

		JLabel knownHostsLabel = new JLabel("Known hosts file:");
		panel.add(SwingLafUtils.bindToToggleInverted(knownHostsLabel, verifyHostsBox), fullIndent);

		// split puts the browse button in the same cell as the field, with no left gap, and a
		// paragraph gap follows the row.
		panel.add(SwingLafUtils.bindToToggleInverted(knownHostsField, verifyHostsBox), "growx, split");

		panel.add(SwingLafUtils.bindToToggleInverted(browseHostsButton, verifyHostsBox), "gapleft 0, wrap para");

		// The note spans both columns with the same indent and is also bound to the checkbox.
		panel.add(SwingLafUtils.bindToToggleInverted(noteLabel, verifyHostsBox), "spanx, growx, " + fullIndent);

		return panel;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
