/*
 * Hosts the SSH tunnel editing pages and decides which of them form the phase sequence. loadConfig
 * binds one TunnelSettings object that every page reads through applyConfig and writes through
 * saveConfig. The wizard listens to that object and to page edits to keep a dirty flag, which
 * cancel uses before discarding changes. buildPhases always adds the tunnel-mode phase. When
 * isDefineRestEnabled is false and a config is loaded, it adds the DIRECT or MULTI_HOP page and
 * then SSH options. Hiding the wizard writes the settings back through writeTo.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.ssh.TunnelMode;
import com.zendeno.ssh.TunnelSettings;
import com.zendeno.frontend.IconLoader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

import com.welneria.framework.wizard.PhaseListener;

/**
 * Wizard for editing the SSH tunnel configuration.
 */
public class SshTunnelWizard extends WizardPanel implements PhaseListener, PropertyChangeListener {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	public static final String WIZARD_KEY = "sshTunnelWizard";
	public static final String TUNNEL_MODE_KEY = "tunnelMode";
	public static final String DIRECT_CONFIG_KEY = "directConfig";
	public static final String TUNNEL_CONFIG_KEY = "tunnelConfig";
	public static final String OPTIONS_KEY = "sshOptions";

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Configuration object that is edited in the wizard.
	 */
	private TunnelSettings config;

	/**
	 * initialized turns true only after the pages exist, and buildPhases checks it before
	 * registering them. cancelled is reported by isCancelled, and dirty decides whether cancel
	 * asks for confirmation.
	 */
	private boolean initialized = false, cancelled = false, dirty = false;

	// wizard pages
	private SshTunnelModePanel modePanel;
	private SshTunnelPage directPanel;
	private SshTunnelConfigPanel tunnelPanel;
	private SshOptionsPanel optionsPanel;

	/**
	 * Returned by createSidebar, so it also decides whether a sidebar is created.
	 */
	private boolean wizardMode;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshTunnelWizard(boolean wizardMode) {
		super(null, "Edit SSH Tunnel");

		this.wizardMode = wizardMode;

		// wizardMode is stored before initialize runs, because createSidebar reads it.
		// shouldInitialize returns false and initialization is started here instead.
		initialize();
	}

	@Override
	protected boolean shouldInitialize() {
		return false;
	}

	public boolean createSidebar() {
		return wizardMode;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the configuration object that is edited in the wizard.
	 */
	public TunnelSettings showOverlay() {
		// Returns the shared settings, which stay null until loadConfig is called.
		return config;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Inform the wizard that settings have been modified.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Load the configuration that is edited in the wizard.
	 */
	public void loadConfig(TunnelSettings config) {
		this.config = config;
		// The wizard becomes the change listener, so any property change on the settings sets
		// dirty through propertyChange.
		config.setChangeListener(this);
		// Every page, including the ones not in the current phase list, is filled from the same
		// object.
		modePanel.applyConfig(config);
		directPanel.applyConfig(config);
		tunnelPanel.applyConfig(config);
		optionsPanel.applyConfig(config);
		// Both flags are cleared after the pages are filled, so changes fired while filling them
		// do not count as user edits.
		cancelled = false;
		dirty = false;

		clearPanel();
		gotoPhase(TUNNEL_MODE_KEY);

		// With no hosts, define-rest is enabled, and buildPhases then adds only the tunnel-mode
		// phase.
		setDefineRestEnabled(config.hasNoHosts());

		reset();
	}

	@Override
	protected String getFirstPhase() {
		// With a config loaded and define-rest off, the wizard starts at the second phase name,
		// skipping tunnel mode. buildPhases adds that phase as directConfig or tunnelConfig.
		if (config != null && !isDefineRestEnabled()) {
			return getPhaseNames().get(1);
		}
		return super.getFirstPhase();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any settings change counts as a modification, whatever the property.
		dirty = true;
	}

	@Override
	public void cancel() {
		// Confirmation is only asked when something changed. Choosing NO returns early and leaves
		// the wizard open with cancelled still false.
		if (dirty) {
			YesNo yesNo = IconLoader.showEnumOption(this, "Confirm cancel",
							"Discard all changes to the SSH configuration?",
							YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
			if (yesNo == YesNo.NO) {
				return;
			}
		}

		cancelled = true;

		super.cancel();
	}

	@Override
	public void setVisible(boolean visible) {
		// Hiding writes the settings out through writeTo with the wizard as argument; showing
		// writes nothing.
		if (!visible && config != null) {
			config.writeTo(this);
		}

		super.setVisible(visible);
	}

	@Override
	protected String getPanelTitle() {
		return WIZARD_KEY;
	}

	@Override
	protected void buildPhases() {
		addPhase(TUNNEL_MODE_KEY, "Tunnel mode");

		if (!isDefineRestEnabled() && config != null) {
			TunnelMode tunnelMode = config.getTunnelMode();

			// The middle phase depends on the mode: DIRECT gives the host page and MULTI_HOP the
			// tunnel page. Any other value throws with the mode's name.
			switch(tunnelMode) {
			case DIRECT:
				addPhase(DIRECT_CONFIG_KEY, "Configure SSH host");
				break;

			case MULTI_HOP:
				addPhase(TUNNEL_CONFIG_KEY, "Configure SSH tunnel");
				break;

			default:
				throw new RuntimeException(tunnelMode.name());
			}

			addPhase(OPTIONS_KEY, "SSH options");
		}

		// On the first build the pages do not exist yet, and createPanels registers them itself
		// once they are created.
		if (initialized) {
			registerPanels();
		}
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected void initialize() {
		super.initialize();

		createPanels();

		// Set only after createPanels, so later buildPhases calls register the now existing pages.
		initialized = true;
	}

	private void createPanels() {
		modePanel = new SshTunnelModePanel(this);
		directPanel = new SshTunnelPage(this);
		tunnelPanel = new SshTunnelConfigPanel(this);
		optionsPanel = new SshOptionsPanel(this);

		registerPanels();
	}

	private void registerPanels() {
		// All four pages are added, but only three are bound to phase keys. The mode page has no
		// key binding here.
		addPanel(modePanel);
		addPanel(directPanel);
		addPanel(tunnelPanel);
		addPanel(optionsPanel);

		registerPanel(directPanel, DIRECT_CONFIG_KEY);
		registerPanel(tunnelPanel, TUNNEL_CONFIG_KEY);
		registerPanel(optionsPanel, OPTIONS_KEY);
	}

	/**
	 * Refresh the page of the phase that is shown.
	 */
	@Override
	public void onPhaseChanged(String currentKey) {
		// Refreshes the page belonging to the newly entered phase.
		switch(currentKey) {
		case TUNNEL_MODE_KEY:
			modePanel.refresh();
			break;

		case DIRECT_CONFIG_KEY:
			directPanel.refresh();
			break;

		case TUNNEL_CONFIG_KEY:
			tunnelPanel.refresh();
			break;

		case OPTIONS_KEY:
			optionsPanel.refresh();
			break;

		// Reaching the "defineRest" phase turns define-rest off, resets so the full phase list is
		// built, and moves on to the next phase.
		case "defineRest":
			// rebuild the phases and continue with the next one
			setDefineRestEnabled(false);
			reset();
			gotoNextPhase();
			break;
		}
	}

	/**
	 * Reload the SSH options page from the configuration.
	 */
	public void hideOverlay() {
		// Only the options page is reloaded from the shared settings.
		optionsPanel.applyConfig(config);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
