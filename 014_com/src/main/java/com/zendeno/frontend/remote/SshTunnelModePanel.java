/*
 * First wizard page, where a radio group chooses the TunnelMode: DIRECT for one host or MULTI_HOP
 * for a chain of hosts. Selecting a button immediately saves the mode into the wizard's shared
 * TunnelSettings. If the mode differs from the stored one, it also reloads the known hosts and the
 * options page. Unless isDefineRestEnabled is true, it then resets and reloads the wizard's
 * phases. applyConfig and saveConfig move the mode between the settings and the group, and
 * allowsNext is always true.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.ssh.TunnelMode;
import com.zendeno.ssh.TunnelSettings;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A page in the SSH wizard to choose the tunnel mode, i.e. Directly to host or with multiple hops.
 */
public class SshTunnelModePanel extends ConnectionPage {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	private static final String PANEL_ID = SshTunnelModePanel.class.getName();

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	private RadioButtonGroup<TunnelMode> modeSelector;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshTunnelModePanel(SshTunnelWizard wizard) {
		// This page is added to the wizard but not bound to a phase key in registerPanels. Its id
		// is the class name.
		super(wizard, PANEL_ID);
		initializeComponents();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Return the selected tunnel mode
	 */
	public TunnelMode getSelectedMode() {
		// Reads the radio selection, which can differ from the mode stored in the settings until
		// saveConfig runs.
		return modeSelector.getSelected();
	}

	@Override
	protected String getTitle() {
		return "Choose the tunnel mode";
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		modeSelector = new RadioButtonGroup<>(TunnelMode.values());
		modeSelector.addListener((ActionListener)e -> {
			SshTunnelWizard wizard = getConnectionPanel();
			// showOverlay returns the TunnelSettings object the wizard received in loadConfig,
			// shared by all pages.
			TunnelSettings config = wizard.showOverlay();
			// Compared before saveConfig, because saveConfig overwrites the stored mode with the
			// current selection and the difference would be lost.
			boolean modeChanged = config.getTunnelMode() != getSelectedMode();
			saveConfig(config);

			// if the mode changed, update the settings and reload the SSH options page
			if (modeChanged) {
				// After a mode change, the known hosts are reloaded and hideOverlay reapplies the
				// settings to the SSH options page so it shows them.
				config.loadKnownHosts();
				wizard.hideOverlay();
			}

			// rebuild the phases for the selected tunnel mode
			if (!wizard.isDefineRestEnabled()) {
				// The wizard's buildPhases chooses the middle page from config.getTunnelMode,
				// which saveConfig has just set. MULTI_HOP adds the tunnel page and DIRECT the
				// host page.
				wizard.reset();
				wizard.reloadPhase();
			}
		});
	}

	@Override
	protected JPanel buildPanel() {
		// Rows: the intro text, a paragraph gap, the DIRECT button and its description, an
		// unrelated gap, then the MULTI_HOP button and its description.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]"));

		PlainTextArea plainTextArea = new PlainTextArea("Please choose the type of SSH connection" +
				" that you want to configure.");
		panel.add(plainTextArea, "growx");

		// Each description is indented by the inherited gap value and grows horizontally under its
		// radio button.
		String gapleft = "growx, gapleft " + gap;

		panel.add(modeSelector.labelOf(TunnelMode.DIRECT));

		panel.add(new HtmlTextPane("<html><b>[Simple]</b> Choose this option if " +
				"the profiled JVM is running on a remote server to which you " +
				"can directly connect via SSH"), gapleft);

		panel.add(modeSelector.labelOf(TunnelMode.MULTI_HOP));

		panel.add(new HtmlTextPane("<html><b>[Advanced]</b> Choose this option to configure " +
				"an SSH tunnel with one or more hops."), gapleft);

		return panel;
	}

	@Override
	protected boolean allowsNext() {
		// Next is always allowed, since a mode is always selectable and no input needs checking.
		return true;
	}

	@Override
	protected void applyConfig(TunnelSettings settings) {
		modeSelector.setSelected(settings.getTunnelMode());
	}

	@Override
	protected void saveConfig(TunnelSettings settings) {
		// Stores the current selection. The listener above also calls this on every click.
		settings.setTunnelMode(modeSelector.getSelected());
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
