package com.welneria.ssh.ui;

import com.welneria.framework.gui.undo.BasePanel;
import com.welneria.ssh.config.SshConfig;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** Panel within the tunnel configuration for a tunneled SSH connection; excluding direct SSH connections. */
public class TunnelConfigPanel extends AbstractTunnelPage {

	/** Name of the exit host field */
	public static final String EXIT_HOST_KEY = "exitHost";
	/** Panel identifier */
	private static final String TUNNEL_KEY = "tunnelConfig";

	/** Creates the SSH tunnel configuration panel.
	 * @param wizard wizard using the panel */
	public TunnelConfigPanel(SshTunnelWizard wizard) {
		super(wizard, TUNNEL_KEY);
		initialize();
	}

	/** Gets the page's title. */
	@Override
	protected String getTitle() {
		return Messages.getString("configure.ssh.tunnel.label");
	}

	/** Creates the form components */
	@Override
	protected void createComponents() {
		super.createComponents();
		stepsList = new TunnelStepsPanel(this);

		exitHostField = new BasePanel();
		exitHostField.setName(EXIT_HOST_KEY);
		exitHostHelper = getWizard().getExitHostHelper();
	}

	/** Creates the main panel.
	 * @return panel with the appropriate components for user input */
	@Override
	protected JPanel createPanel() {
		JPanel mainPanel = new JPanel(new MigLayout(
				// Layout Constraints
				"insets 0, wrap",
				// Column constraints
				"[grow]",
				// Row constraints
				"[grow]"));

		// Intermediate steps
		mainPanel.add(new JLabel(Messages.getString("tunnel.steps.label")));
		mainPanel.add(stepsList, "grow");

		// Exit hostname
		mainPanel.add(new JLabel(Messages.getString("tunnel.exit.label")), "split");
		mainPanel.add(exitHostField, "growx, wrap");
		// The helper is added and used only when usesExitHost is true, since the wizard may supply
		// no helper.
		if (usesExitHost()) {
			mainPanel.add(exitHostHelper);
		}
		return mainPanel;
	}

	/** Loads the connection panel.
	 * @param config connection settings to load */
	@Override
	protected void loadConfig(SshConfig config) {
		stepsList.setItems(config.getHops());
		exitHostField.setText(config.getHostName());
		if (usesExitHost()) {
			exitHostHelper.loadConfig(config);
		}
	}

	/** Saves the connection panel.
	 * @param config location to receive the connection settings */
	@Override
	protected void saveConfig(SshConfig config) {
		config.setHops(stepsList.getItems());
		// Unlike the host panel, the exit host text is not trimmed here.
		config.normalizePath(exitHostField.getText());
		if (usesExitHost()) {
			exitHostHelper.saveConfig(config);
		}
	}

	/** Forces the display of the tunnel configuration page. */
	public void showTunnelConfigTab() {
		showTab(TUNNEL_KEY);
	}

	/** Validates the connection panel.
	 * @return validation flag */
	@Override
	public boolean validatePage() {
		// Checks run in order and stop at the first failure: at least one step, then each step,
		// the exit host, the helper if used, and finally the base page.
		return validateSteps()
				&& FormValidation.validateHost(exitHostField, HostKind.GENERIC, this)
				&& (!usesExitHost() || exitHostHelper.validate(this)) && super.validatePage();
	}

	/** Validates the hops.
	 * @return {@code true} if the hops are valid. */
	private boolean validateSteps() {
		if (stepsList.getItems().size()==0) {
			if (!isShowing()) {
				// The tab is shown only if the page is not already showing, so the alert appears
				// next to the steps list.
				showTunnelConfigTab();
			}
			showAlert(Messages.getString("configure.ssh.tunnel.entries.alert"), stepsList);
			return false;
		}
		return stepsList.validateItems();
	}

	//////
	//
	// State variables
	//
	////

	/** List of intermediate hosts in the configuration */
	private TunnelStepsPanel stepsList;
	/** Field to specify the exit host */
	private JTextField exitHostField;
	/** Exit host configuration helper */
	private ExitHostHelper exitHostHelper;
}
