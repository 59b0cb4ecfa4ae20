package com.welneria.ssh.ui;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.PhasedDialog;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.TunnelMode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Wizard for editing an SSH tunnel configuration. */
public abstract class SshTunnelWizard extends PhasedDialog implements PhaseListener, PropertyChangeListener {

	/** Key used for saving states for the wizard */
	public static final String WIZARD_KEY = "sshTunnelWizard";
	/** Key used for saving states for the mode panel */
	public static final String TUNNEL_MODE_KEY = "tunnelMode";
	/** Key used for saving states for the configuration panel */
	public static final String DIRECT_CONFIG_KEY = "directConfig";
	/** Key used for saving states for the configuration panel */
	public static final String TUNNEL_CONFIG_KEY = "tunnelConfig";
	/** Key used for saving states for the options panel */
	public static final String OPTIONS_KEY = "sshOptions";

	/** Creates the wizard dialog. */
	public SshTunnelWizard() {
		super(null, Messages.getString("edit.ssh.tunnel.title"));
	}

	/** Gets the name of the help key file.
	 * @return the help file key name */
	public abstract String getHelpKey();

	/** Gets the label for the simple mode that doesn't use a full SSH configuration.
	 * @return the description of the simple mode */
	public abstract String getSimpleModeLabel();

	//////
	//
	// Accessor methods
	//
	////

	/** Gets the current configuration. */
	public SshConfig getConfig() {
		return config;
	}

	/** Checks to see if the dialog was cancelled.
	 * @return {@code true} if the dialog was cancelled after editing started */
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean hasSidebar() {
		return false;
	}

	/** Gets the helper for the exit host, if any.
	 * @return the exit host helper, or {@code null} if there is none */
	public ExitHostHelper getExitHostHelper() {
		return null;
	}

	/** Assigned the modified flag for the wizard.
	 * @param flag {@code true} to flag as modified */
	public void setModifiedFlag(boolean flag) {
		modifiedFlag = flag;
	}

	/** Assigns the SSH configuration information for the dialog.
	 * @param settings settings to copy */
	public void setConfig(SshConfig settings) {
		config = settings;
		// The wizard listens to the config so that any property change sets modifiedFlag.
		config.addChangeListener(this);

		// refresh everything
		modePanel.loadConfig(config);
		directPanel.loadConfig(config);
		tunnelPanel.loadConfig(config);
		optionsPanel.loadConfig(config);

		// reset the state (except for the config!)
		cancelled = false;
		// Loading the panels above may fire change events, so the modified flag is cleared
		// afterwards to avoid a false cancel prompt.
		modifiedFlag = false;
		clearActivePhase();
		goToPhase(TUNNEL_MODE_KEY);
		// The rest of the phases may be defined up front only when the config has no hops.
		setRestAllowed(config.hasNoHops());
		reset();
	}

	@Override
	protected String firstPhase() {
		// Once a config is set and there is no rest phase, the wizard starts at the second phase
		// and skips mode selection.
		if (config!=null&&!hasRestPhase()) {
			return getPhaseNames().get(1);
		}
		return super.firstPhase();
	}

	//////
	//
	// Lifecycle methods
	//
	////

	/** Reports a change to the configuration.
	 * @param event the event that generated the change */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		modifiedFlag = true;
	}

	/** Attempts to cancel the wizard, but confirms first if the data was modified. */
	@Override
	public void cancel() {
		if (modifiedFlag) {
			// cancel change alert
			if (Dialogs.getInstance().confirm(this, Messages.getString("confirm.cancel.alert"), //
					Messages.getString("confirm.ssh.config.cancel.message"), //
					ConfirmChoice.YES, //
					ConfirmChoice.NO, //
					3 //
			)==ConfirmChoice.NO) {
				// Answering NO keeps the dialog open and leaves cancelled false.
				return;
			}
		}
		cancelled = true;
		super.cancel();
	}

	/** Stops listening to changes on the configuration data.
	 * @param visible {@code true} if the dialog should be displayed
	 * @see java.awt.Dialog#setVisible(boolean) */
	@Override
	public void setVisible(boolean visible) {
		if (!visible) {
			if (config!=null) {
				// The listener is removed on hide so that the config no longer updates this wizard
				// once it is closed.
				config.removeChangeListener(this);
			}
		}
		super.setVisible(visible);
	}

	/** Gets the name by which to remember the dialog size.
	 * @see com.welneria.framework.wizard.PhasedDialog#getWindowName() */
	@Override
	protected String getWindowName() {
		return WIZARD_KEY;
	}

	/** Defines the phases within the dialog. */
	@Override
	protected void definePhases() {
		// Select the tunnel mode
		addPhase(TUNNEL_MODE_KEY, Messages.getString("tunnel.mode.index.label"));
		if (!hasRestPhase()&&config!=null) {
			TunnelMode tunnelMode = config.getTunnelMode();
			switch (tunnelMode) {
				case DIRECT -> {
					addPhase(DIRECT_CONFIG_KEY, Messages.getString("configure.ssh.host.index.label"));
				}
				case MULTI_HOP -> {
					addPhase(TUNNEL_CONFIG_KEY, Messages.getString("configure.ssh.tunnel.index.label"));
				}
				// Any TunnelMode other than DIRECT or MULTI_HOP fails here with the mode's name.
				default -> throw new RuntimeException(tunnelMode.name());
			}
			addPhase(OPTIONS_KEY, Messages.getString("ssh.options.label"));
		}

		// On the first call the panels do not exist yet, and build registers them after creating
		// them.
		if (initialized) {
			registerPanels();
		}
	}

	/** Indicates if the wizard allows backwards navigation.
	 * @see com.welneria.framework.wizard.PhasedDialog#allowsBack() */
	@Override
	protected boolean allowsBack() {
		return true;
	}

	/** Builds the dialog. */
	@Override
	protected void build() {
		super.build();
		createPanels();
		// Set only after the panels exist, so later calls to definePhases can register them.
		initialized = true;
	}

	/** Creates all of the panels for the wizard. */
	private void createPanels() {
		modePanel = new TunnelModePanel(this);
		directPanel = new DirectConfigPanel(this);
		tunnelPanel = new TunnelConfigPanel(this);
		optionsPanel = new SshOptionsPanel(this);
		registerPanels();
	}

	/** Registers all of the panels as wizard phases. */
	private void registerPanels() {
		addPanel(modePanel);
		addPanel(directPanel);
		addPanel(tunnelPanel);
		addPanel(optionsPanel);
		// The mode panel is added but not registered under a key here.
		registerPanel(directPanel, DIRECT_CONFIG_KEY);
		registerPanel(tunnelPanel, TUNNEL_CONFIG_KEY);
		registerPanel(optionsPanel, OPTIONS_KEY);
	}

	/** Handles a phase change event by refreshing the panel that will be displayed next.
	 * @param phaseName the name of event that occurred: either "defineRest" or the name of the phase to view */
	@Override
	public void onPhaseChanged(String phaseName) {
		switch (phaseName) {
			case TUNNEL_MODE_KEY -> {
				modePanel.refresh();
			}
			case DIRECT_CONFIG_KEY -> {
				directPanel.refresh();
			}
			case TUNNEL_CONFIG_KEY -> {
				tunnelPanel.refresh();
			}
			case OPTIONS_KEY -> {
				optionsPanel.refresh();
			}
			// "defineRest" turns off the rest phase, rebuilds the phases and moves forward.
			case "defineRest" -> {
				setRestAllowed(false);
				reset();
				advance();
			}
		}
	}

	/** Reloads the configuration data in the options panel based on updated settings. */
	public void refreshOptions() {
		optionsPanel.loadConfig(config);
	}

	//////
	//
	// State variables
	//
	////

	/** Configuration information for the tunnel editor */
	private SshConfig config;
	/** Flag that indicates if the panels have been initialized */
	private boolean initialized = false;
	/** Flag that indicates if the dialog was cancelled */
	private boolean cancelled = false;
	/** Flag that indicates if the wizard data has changed */
	private boolean modifiedFlag = false;

	/** Panel for selecting the tunnel mode */
	private TunnelModePanel modePanel;
	/** Panel for configuring a direct connection */
	private DirectConfigPanel directPanel;
	/** Panel for configuring a multi-hop tunnel */
	private TunnelConfigPanel tunnelPanel;
	/** Panel for the SSH options */
	private SshOptionsPanel optionsPanel;
}
