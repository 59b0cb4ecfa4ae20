/*
 * Lets the user pick how to reach a remote server, local, plain network or SSH, and edit the
 * details for that choice. A combo box selects the type, a CardLayout shows the matching
 * ProfileEditorPanel, and loading, saving, validation, focus and summary all delegate to the card
 * for the selected type. Subclasses supply the hint texts, address label, default port, SSH
 * profile and wizard context, and these abstract methods are called while this constructor is
 * still running.
 */
package com.welneria.ssh.ui;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.gui.PortField;
import com.welneria.framework.gui.undo.BasePanel;
import com.welneria.ssh.config.RemoteSettings;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.SshConfig;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * The panel that presents the connection type to choose.
 */
public abstract class ConnectionTypePanel extends JPanel {
	public static final String REMOTE_TYPE_NAME = "remoteType";
	public static final String ADDRESS_NAME = "address";
	public static final String PORT_FIELD_NAME = "portTextField";
	public static final String DEFAULT_PORT_BUTTON_NAME = "defaultPortButton";
	/**
	 * Used when the constructor receives a null handler: it shows the message as a warning dialog
	 * and then moves focus to the offending component.
	 */
	public static final InvalidDataHandler DEFAULT_HANDLER = (label, ui) -> {
		Dialogs.getInstance().showMessage(ui, label, null, JOptionPane.WARNING_MESSAGE);
		ui.requestFocus();
	};
	private EnumComboPanel<RemoteType> typeSelector;
	private EnumMap<RemoteType, ProfileEditorPanel> panelsByType;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	private InvalidDataHandler invalidHandler;
	private HtmlLabel hintPane;
	private LayoutMode mode;
	private boolean showPort;

	/**
	 * Create new instance.
	 *
	 * @param invalidHandler handles alerts.
	 * @param mode           strategy for controlling layout.
	 * @param showPort       whether this panel should be used to edit a port number.
	 */
	public ConnectionTypePanel(InvalidDataHandler invalidHandler, LayoutMode mode, boolean showPort) {
		this.invalidHandler = invalidHandler != null ? invalidHandler : DEFAULT_HANDLER;
		this.mode = mode;
		this.showPort = showPort;
		// build calls the abstract getters during this constructor, before a subclass's own fields
		// are initialized, so their implementations must not depend on such fields; overriding
		// shouldBuild to return false skips building here.
		if (shouldBuild()) {
			build();
		}
	}

	protected boolean shouldBuild() {
		return true;
	}

	protected void build() {
		initPanels();
		layoutPanel();

		// The hint pane is created in every mode, but only FULL places it under the selector.
		if (mode == LayoutMode.FULL) {
			add(hintPane, "newline para, spanx, growx");
		}
	}

	protected abstract String getLocalHint();

	protected abstract String getUnsecureHint();

	protected abstract String getSshHint();

	protected abstract String getAddressLabel();

	protected abstract int getDefaultPort();

	protected abstract SshConfig getProfile();

	protected abstract SshTunnelWizard getContext();

	protected void initPanels() {
		hintPane = new HtmlLabel();
		hintPane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				onLink(e.getDescription());
			}
		});

		typeSelector = new EnumComboPanel<>(allowedTypes());
		typeSelector.setName(REMOTE_TYPE_NAME);
		// Cards are keyed by enum name, so showing getType().name() switches to the matching
		// panel; the hint is refreshed after each change.
		typeSelector.addActionListener(e -> {
			cardLayout.show(cardPanel, getType().name());
			refreshHint();
		});

		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		// Cards exist for all three types even when allowedTypes offers fewer in the combo; the
		// EnumMap iterates in enum order, so cards are added in that order.
		panelsByType = new EnumMap<>(RemoteType.class);
		panelsByType.put(RemoteType.LOCAL, new LocalPanel());
		panelsByType.put(RemoteType.UNSECURE, new UnsecurePanel());
		panelsByType.put(RemoteType.SSH, new SshTypePanel());

		for (Map.Entry<RemoteType, ProfileEditorPanel> entry : panelsByType.entrySet()) {
			cardPanel.add(entry.getValue(), entry.getKey().name());
		}
	}

	protected EnumSet<RemoteType> allowedTypes() {
		return EnumSet.allOf(RemoteType.class);
	}

	protected void layoutPanel() {
		setLayout(new MigLayout("insets 0, wrap", "[][grow]"));


		// With only one allowed type there is nothing to choose, so a plain label showing that
		// type replaces the combo.
		if (typeSelector.getComboBox().getItemCount() == 1) {
			add(new JLabel(typeSelector.getSelectedText() + ":"));
		} else {
			add(typeSelector);
		}
		add(cardPanel, "split, growx");
	}

	public InvalidDataHandler getInvalidHandler() {
		return invalidHandler;
	}

	protected void onLink(String where) {
	}

	protected LayoutMode getMode() {
		return mode;
	}

	protected boolean showsPort() {
		return showPort;
	}

	protected void refreshHint() {
		// COMPACT cards carry their own HelpLabel, so the shared hint is not updated in that mode.
		if (mode != LayoutMode.COMPACT) {
			hintPane.setText(currentHint());
		}
	}

	private String currentHint() {
		RemoteType type = getType();
		return switch (type) {
			case LOCAL -> getLocalHint();
			case UNSECURE -> getUnsecureHint();
			case SSH -> getSshHint();
			default -> throw new IllegalStateException(type.name());
		};
	}

	/**
	 * Return the selected connection type.
	 *
	 * @return type of connection.
	 */
	public RemoteType getType() {
		return typeSelector.getSelectedValue();
	}

	/**
	 * Sets the type of connection that is displayed in this panel.
	 *
	 * @param type the type to set.
	 */
	public void setType(RemoteType type) {
		typeSelector.setSelectedValue(type);
	}

	/**
	 * Keeps the label's own height but sets its width to the preferred width of the address label,
	 * so labels line up in a column.
	 */
	protected void alignLabel(JLabel label) {
		Dimension dim = label.getPreferredSize();
		dim.width = createLabel().getPreferredSize().width;
		label.setPreferredSize(dim);
	}

	private JLabel createLabel() {
		return new JLabel(getAddressLabel());
	}

	/**
	 * Populate from a profile.
	 *
	 * @param profile where the data is loaded from.
	 */
	public void loadFrom(RemoteSettings profile) {
		// Every card is loaded, not just the one for the profile's type, so switching types
		// afterwards shows the profile's values.
		for (ProfileEditorPanel p : panelsByType.values()) {
			p.loadFrom(profile);
		}
		typeSelector.setSelectedValue(profile.getRemoteType());
	}

	/**
	 * @param profile where the data will be saved to.
	 */
	public void saveTo(RemoteSettings profile) {
		RemoteType selected = getType();
		profile.setRemoteType(selected);
		// Only the selected card is saved; edits made in other cards are dropped.
		panelsByType.get(selected).saveTo(profile);
	}

	/**
	 * @return whether the form data in this panel is valid.
	 */
	public boolean validateInput() {
		RemoteType selected = getType();
		return panelsByType.get(selected).validateInput();
	}

	protected boolean validateField(JTextField addressField, PortField portField, HostKind kind) {
		return FormValidation.validateHostAndPort(addressField, portField, kind, invalidHandler);
	}

	/**
	 * @return whether this panel is configured to talk to a server over SSH.
	 */
	public boolean isSsh() {
		return typeSelector.getSelectedValue() == RemoteType.SSH;
	}

	/**
	 * Gives focus to the input of the selected connection type.
	 */
	public void focusInput() {
		panelsByType.get(getType()).focusInput();
	}

	public String getSummary() {
		return panelsByType.get(getType()).getSummary();
	}

	public enum LayoutMode {
		FULL, COMPACT, PLAIN, NO_PORT
	}

	private abstract class AddressPanel extends ProfileEditorPanel {
		private JTextField addressField = new BasePanel();
		private PortField portField;
		private JButton defaultPortButton;

		public AddressPanel() {
			addressField.setName(ADDRESS_NAME);
			portField = new PortField(5);
			portField.setName(PORT_FIELD_NAME);
			defaultPortButton = FormValidation.createResetButton(portField, getDefaultPort());
			defaultPortButton.setName(DEFAULT_PORT_BUTTON_NAME);
			setLayout(new MigLayout("insets 0"));

			if (showAddress()) {
				add(addressField, "growx, pushx");
			}
			if (showPort()) {
				add(createLabel());
				add(portField);
				add(defaultPortButton);
			}
			// panelsByType is still being filled when the cards are built in initPanels, so this
			// help label gets only the cards put before it: none for LocalPanel and one for
			// UnsecurePanel.
			if (mode == LayoutMode.COMPACT) {
				add(
						new HelpLabel(
								getHint(),
								panelsByType.values().toArray(new JComponent[0])
						)
				);
			}
		}

		protected abstract boolean showAddress();

		protected abstract boolean showPort();

		protected abstract String getHint();

		@Override
		public void loadFrom(RemoteSettings profile) {
			String address = profile.getHostName();
			int port = profile.getPort();

			// With a visible port field, host and port stay apart and a port of zero or less shows
			// as empty. Otherwise the port is folded into the address unless it is zero or less or
			// the default: with default 8080, host h and port 9090 give h:9090, while port 8080
			// gives just h.
			if (showPort()) {
				addressField.setText(address);
				if (port > 0) {
					portField.setText(String.valueOf(port));
				} else {
					portField.setText("");
				}
			} else {
				if (port > 0 && port != getDefaultPort()) {
					addressField.setText(address + ":" + port);
				} else {
					addressField.setText(address);
				}
			}
		}

		@Override
		public void saveTo(RemoteSettings profile) {
			// parseInt throws on an empty or non-numeric port, so validateInput should pass first.
			// Without a port field the whole address text, including any :port suffix from
			// loadFrom, becomes the host name and the stored port is left as it was.
			profile.setHostName(addressField.getText());
			if (showPort()) {
				profile.setPort(Integer.parseInt(portField.getText()));
			}
		}

		@Override
		public boolean validateInput() {
			if (showPort()) {
				return validateField(addressField, portField, HostKind.GENERIC);
			} else {
				return FormValidation.validateHost(addressField, HostKind.GENERIC, invalidHandler);
			}
		}

		@Override
		public String getSummary() {
			return addressField.getText();
		}

		@Override
		public void focusInput() {
			addressField.requestFocus();
		}
	}

	private class LocalPanel extends AddressPanel {
		private LocalPanel() {
		}

		/**
		 * The address field is not added to the layout here, yet loadFrom, saveTo and
		 * validateInput still use it, so the loaded host name is written back unchanged.
		 */
		@Override
		protected boolean showAddress() {
			return false;
		}

		@Override
		protected boolean showPort() {
			return true;
		}

		@Override
		protected String getHint() {
			return getLocalHint();
		}
	}

	private class UnsecurePanel extends AddressPanel {
		private UnsecurePanel() {
		}

		@Override
		protected boolean showAddress() {
			return true;
		}

		@Override
		protected boolean showPort() {
			// Follows the constructor's showPort flag, while LocalPanel always shows its port.
			return showPort;
		}

		@Override
		protected String getHint() {
			return getUnsecureHint();
		}
	}

	private class SshTypePanel extends ProfileEditorPanel.EditButtonPanel {
		public SshTypePanel() {
			// Same help label as the address cards; at this point the map holds the local and
			// plain cards.
			if (mode == LayoutMode.COMPACT) {
				add(
						new HelpLabel(
								getSshHint(),
								panelsByType.values().toArray(new JComponent[0])
						)
				);
			}
		}

		@Override
		protected SshConfig createProfile() {
			// EditButtonPanel calls createProfile from a field initializer, so this runs before
			// the SshTypePanel constructor body.
			return ConnectionTypePanel.this.getProfile();
		}

		@Override
		protected SshTunnelWizard createContext() {
			return ConnectionTypePanel.this.getContext();
		}

		@Override
		protected InvalidDataHandler getInvalidHandler() {
			return invalidHandler;
		}
	}
}
