package com.welneria.ssh.ui;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.gui.LinkLabelPanel;
import com.welneria.framework.gui.Messages2;
import com.welneria.ssh.config.RemoteSettings;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.SshHostEntry;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Manages the address information type.
 */
public abstract class ProfileEditorPanel extends JPanel {
	public static final String EDIT_NAME = "edit";

	/**
	 * Load information into this panel from the settings parameter.
	 * 
	 * @param profile
	 *            the profile.
	 */
	public abstract void loadFrom(RemoteSettings profile);

	/**
	 * Save the information from this panel to the settings parameter.
	 * 
	 * @param profile
	 *            the profile.
	 */
	public abstract void saveTo(RemoteSettings profile);

	/**
	 * Validate the information in this panel.
	 * 
	 * @return true if valid.
	 */
	public abstract boolean validateInput();

	/**
	 * The human readable summary of connecting to the remote server.
	 * 
	 * @return a label.
	 */
	public abstract String getSummary();

	/**
	 * Gives focus to the input of this panel.
	 */
	public abstract void focusInput();

	/**
	 * Panel backed up by an edit button.
	 */
	public static abstract class EditButtonPanel extends ProfileEditorPanel {
		private LinkLabelPanel hintLabel;
		private JButton editButton;
		/**
		 * Runs before the subclass constructor body, so createProfile() must not rely on state set
		 * there.
		 */
		private SshConfig profile = createProfile();
		private SshTunnelWizard context;

		/**
		 * Create a new instance.
		 */
		public EditButtonPanel() {
			hintLabel = new LinkLabelPanel();
			editButton = new JButton(Messages2.getString("edit.action"));
			editButton.setName(EDIT_NAME);
			editButton.addActionListener(e -> onEdit());

			setLayout(new MigLayout("insets 0", "[grow][]"));
			add(hintLabel, "growx");
			add(editButton);
		}

		/**
		 * Create profile to edit.
		 *
		 * @return profile object that will be edited.
		 */
		protected abstract SshConfig createProfile();

		/**
		 * Create context in which to present the dialog.
		 *
		 * @return dialog creator.
		 */
		protected abstract SshTunnelWizard createContext();

		/**
		 * Return a handler for invalid data the user might enter.
		 *
		 * @return alert handler.
		 */
		protected abstract InvalidDataHandler getInvalidHandler();

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			hintLabel.setEnabled(enabled);
			editButton.setEnabled(enabled);
		}

		private void onEdit() {
			// The context is created on the first edit and reused after that.
			if (context == null) {
				context = createContext();
			}
			// The snapshot is taken before the dialog can change the profile.
			String originalText = profile.getSnapshot();
			context.setConfig(profile);
			context.setParentWindow(BaseFrame.getActiveWindow());
			// When hideOverlay() returns true, the edits are undone from the snapshot; otherwise
			// the hint shows the new description.
			if (context.hideOverlay()) {
				profile.restoreSnapshot(originalText);
			} else {
				refreshHint();
			}
		}

		@Override
		public void loadFrom(RemoteSettings profile) {
			// The panel edits a copy, so the settings change only on saveTo().
			this.profile = profile.getConfig().copy2();
			refreshHint();
		}

		private void refreshHint() {
			hintLabel.setStyledText(profile.getDescription());
		}

		@Override
		public void saveTo(RemoteSettings profile) {
			// Hands over this panel's working config as it is.
			profile.setConfig(this.profile);
		}

		@Override
		public boolean validateInput() {
			List<SshHostEntry> tunnels = profile.getHops();
			// At least one hop is required; getSummary() depends on this.
			if (tunnels.isEmpty()) {
				getInvalidHandler().invalidData(Messages.getString("configure.ssh.tunnel.alert"), editButton);
				return false;
			}
			return true;
		}

		@Override
		public String getSummary() {
			List<SshHostEntry> tunnels = profile.getHops();
			// Shows the last hop's host; throws on an empty hop list, so call it only after
			// validateInput() passes.
			return tunnels.get(tunnels.size() - 1).getHostName();
		}

		@Override
		public void focusInput() {
			editButton.requestFocus();
		}
	}
}
