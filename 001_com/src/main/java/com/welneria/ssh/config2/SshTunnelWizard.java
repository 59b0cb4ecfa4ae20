/*
 * Runs a multi-step wizard that edits an SSH remote configuration: the first page picks a tunnel
 * mode, and the later steps depend on that mode. initWizard creates the panels once, and later
 * buildSteps calls add them again. loadConfig needs the panels to exist, so it must run after
 * initWizard; it loads every panel from the config, resets to the mode page and rebuilds the
 * steps. selectedMode is cleared when the mode page is activated and is taken from the mode panel
 * on the "defineRest" step. While selectedMode is null the steps stay pending and only the mode
 * step is listed.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.wizard.StepListener;
import com.welneria.framework.wizard.Wizard;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.TunnelMode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class SshTunnelWizard extends Wizard implements StepListener, PropertyChangeListener {

	public static final String WIZARD_ID = "sshTunnelWizard";
	public static final String TUNNEL_MODE_KEY = "tunnelMode";
	public static final String DIRECT_CONFIG_KEY = "directConfig";
	public static final String TUNNEL_CONFIG_KEY = "tunnelConfig";
	public static final String OPEN_SSH_CONFIG_KEY = "openSshConfig";
	public static final String SSH_OPTIONS_KEY = "sshOptions";

	/**
	 * The config being edited. loadConfig sets it and registers this wizard as its property
	 * listener; the listener is removed when the wizard is hidden.
	 */
	private RemoteConfig config;
	private boolean initialized = false; // Set once the pages have been created
    private boolean cancelled = false; // Set when the wizard was cancelled
    /**
     * Set by any property change on the config and cleared by loadConfig. While it is true, cancel
     * asks the user before discarding edits.
     */
    private boolean modified = false;

    private TunnelModePanel tunnelModePanel;
    private DirectConfigPanel directPanel;
    private TunnelConfigPanel tunnelPanel;
    private OpenSshConfigPanel openSshPanel;
    private SshOptionsPanel sshOptionsPanel;

    // Tunnel mode confirmed on the first page, null while it is still being chosen
    private TunnelMode selectedMode;

	public SshTunnelWizard() {
		super(null, "");
		updateTitle();
	}

	// Abstract Methods
	public abstract String getWizardTitle();
	public abstract String getSubtitle();

	// Public API

	public RemoteConfig getConfig() {
		return config;
	}

	/** Returns true if the cancel button was clicked */
	public boolean isCancelled() {
		return cancelled;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * This method reads all five panels, so it only works after initWizard has created them.
	 */
	public void loadConfig(RemoteConfig config) {
		this.config = config;
		config.addPropertyChangeListener(this);
		tunnelModePanel.loadStep(config);

		directPanel.loadStep(config);
		tunnelPanel.loadStep(config);
		openSshPanel.loadStep(config);
		sshOptionsPanel.loadStep(config);

		cancelled = false;
		modified = false;

		resetSteps();
		showStep(TUNNEL_MODE_KEY); // Go to first page

		// For a config that is already set up, the stored mode is confirmed, so updateSteps lists
		// its mode-specific steps instead of leaving them pending.
		if (!config.isUnconfigured()) // Keep the preselected tunnel mode
			selectedMode = config.getTunnelMode();
		updateSteps();
	}

	private void updateTitle() {
		setWizardTitle(buildTitle());
	}

	/**
	 * Example: with a mode chosen, the title is the base title, then " - ", then the mode's string
	 * form; with no mode it is the base title alone.
	 */
	private String buildTitle() {
		String title = SshMessages.getString("edit.ssh.tunnel.title");
		if (selectedMode == null)
			return title;

		return title + " - " + selectedMode;
	}

	// Base Class Overrides

	@Override
	protected String getStartStepKey() {
		// buildSteps always adds the mode step first, so key 1 is the first mode-specific step. It
		// is used only once a config is loaded and the steps are no longer pending.
		if (config != null && !isStepsPending())
			return getStepKeys().get(1); // Skip selection page
		return super.getStartStepKey();
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		modified = true;
	}

	@Override
	public void cancel() {
		// Cancel goes ahead without asking when nothing changed. Otherwise, answering NO returns
		// early, which keeps the wizard open and leaves cancelled false.
		if (modified && AppContext.getInstance().showChoiceAlert(this, Messages.getString("confirm.cancel.alert"),
				SshMessages.getString("confirm.ssh.config.cancel.message"), DialogOption.YES, DialogOption.NO, 3) == DialogOption.NO)
			return;
		cancelled = true;
		super.cancel();
	}

    @Override
    public void setVisible(boolean visible) {
    	// Hiding detaches the listener so later config changes no longer mark this wizard
    	// modified; loadConfig attaches it again.
    	if (!visible && config != null)
    	    config.removePropertyChangeListener(this);
    	super.setVisible(visible);
    }

	@Override
	protected String getWizardId() {
		return WIZARD_ID;
	}

	@Override
	protected void buildSteps() {
		updateTitle();
		// Steps stay pending until a mode is confirmed, and then only the mode step below is
		// added.
		setStepsPending(selectedMode == null);

		addStep(TUNNEL_MODE_KEY, SshMessages.getString("tunnel.mode.index.label"));

		// The mode-specific steps follow config.getTunnelMode(). Example: MULTI_HOP gives the
		// mode, tunnel config and SSH options steps; OPENSSH gives the mode and OpenSSH steps with
		// no options step.
		if (!isStepsPending() && config != null) {
			TunnelMode mode = config.getTunnelMode();
			switch(mode) {
			case DIRECT:
				addStep(DIRECT_CONFIG_KEY, SshMessages.getString("configure.ssh.host.index.label"));
				break;
			case MULTI_HOP:
				addStep(TUNNEL_CONFIG_KEY, SshMessages.getString("configure.ssh.tunnel.index.label"));
				break;
			case OPENSSH:
				addStep(OPEN_SSH_CONFIG_KEY, SshMessages.getString("configure.openssh.index.label"));
				break;
			default:
				// A tunnel mode without a case here stops step building with an exception naming
				// the mode.
				throw new RuntimeException(mode.name());
			}

			if (mode != TunnelMode.OPENSSH)
				addStep(SSH_OPTIONS_KEY, SshMessages.getString("ssh.options.label"));
		}

		// Before initWizard the panels don't exist, and createPanels adds them itself. Only
		// rebuilds after initialization re-add them here.
		if (initialized)
			addPanels();
	}

	@Override
	protected boolean isStepIndexShown() {
		return true;
	}


	@Override
	protected void initWizard() {
		super.initWizard();
		createPanels();
		// Set only after the panels exist, so buildSteps never calls addPanels with null panels.
		initialized = true;
	}

	private void createPanels() {
		tunnelModePanel = new TunnelModePanel(this, isOpenSshAllowed());
		directPanel = new DirectConfigPanel(this);
		tunnelPanel = new TunnelConfigPanel(this);
		openSshPanel = new OpenSshConfigPanel(this);
		sshOptionsPanel = new SshOptionsPanel(this);

		addPanels();
	}

	protected boolean isOpenSshAllowed() {
		return false;
	}

	/**
	 * All five pages are added, but only the four configuration pages are bound to step keys; the
	 * mode page is not.
	 */
	private void addPanels() {
		addPage(tunnelModePanel);
		addPage(directPanel);
		addPage(tunnelPanel);
		addPage(openSshPanel);
		addPage(sshOptionsPanel);

		bindPage(directPanel, DIRECT_CONFIG_KEY);
		bindPage(tunnelPanel, TUNNEL_CONFIG_KEY);
		bindPage(openSshPanel, OPEN_SSH_CONFIG_KEY);
		bindPage(sshOptionsPanel, SSH_OPTIONS_KEY);
	}

	@Override
	public void stepActivated(String key) {
		switch(key) {
		case TUNNEL_MODE_KEY:
			selectedMode = null; // Back on the first page, the mode is open again
			// With no mode, the rebuild leaves only the mode step, so choices made further on are
			// dropped from the step list.
			updateSteps();
			tunnelModePanel.pageActivated();
			break;
		case DIRECT_CONFIG_KEY:
			directPanel.pageActivated();
			break;
		case TUNNEL_CONFIG_KEY:
			tunnelPanel.pageActivated();
			break;
		case OPEN_SSH_CONFIG_KEY:
			openSshPanel.pageActivated();
			break;
		case SSH_OPTIONS_KEY:
			sshOptionsPanel.pageActivated();
			break;
		// Reached after the mode page. The chosen mode is confirmed, the steps are rebuilt for it,
		// and the wizard moves on to the next step at once.
		case "defineRest":
			selectedMode = tunnelModePanel.getSelectedMode();
			updateSteps();
			goToNextStep();
			break;
		}
	}

	/**
	 * Called by the mode panel when the mode changes, so the options page reloads its values from
	 * the config.
	 */
	public void refreshSshOptions() {
		sshOptionsPanel.loadStep(config);
	}

	public boolean isLastStep() {
		return false;
	}

	public AuthPanel createAuthPanel() {
	    return null;
	}

	// Overrides of Wizard Methods

	@Override
	protected int getInitialHeight() {
		return 550;
	}

	@Override
	protected int getInitialWidth() {
		return 750;
	}
}
