package com.welneria.ssh.ui;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.wizard.Phase;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.TunnelMode;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** Panel for selecting the SSH tunnel mode. */
public class TunnelModePanel extends AbstractTunnelPage {

	/** Key used for saving panel states */
	private static final String PANEL_ID = TunnelModePanel.class.getName();

	/** Creates the tunnel mode panel.
	 * @param wizard wizard using the panel */
	public TunnelModePanel(SshTunnelWizard wizard) {
		super(wizard, PANEL_ID);
		initialize();
	}

	/** Retrieves the selected tunnel mode.
	 * @return the mode currently selected within the panel */
	public TunnelMode getSelectedMode() {
		return modeGroup.getValue();
	}

	/** Gets the page's title. */
	@Override
	protected String getTitle() {
		return Messages.getString("choose.tunnel.mode.label");
	}
	/** Creates the form components */
	@Override
	protected void createComponents() {
		super.createComponents();
		// This page does not use the hint label.
		hintLabel.setVisible(false);
		modeGroup = new EnumRadioButtonGroup<>(TunnelMode.values());
		modeGroup.addActionListener((ActionListener) _ -> {
			SshTunnelWizard wizard = getWizard();
			SshConfig config = wizard.getConfig();
			// The old mode is compared before saveConfig overwrites it.
			boolean modeChanged = config.getTunnelMode()!=modeGroup.getValue();
			saveConfig(config);
			if (modeChanged) {
				// Only a real mode change resets host verification and reloads the options page.
				config.refreshVerifyHosts();
				wizard.refreshOptions();
			}
			// Phases depend on the mode, so they are rebuilt whenever no rest phase is pending.
			if (!wizard.hasRestPhase()) {
				wizard.reset();
				wizard.reloadPhase();
			}
		});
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
				"[]para[][]unrel[][]"));

		mainPanel.add(new MessageLabel(Messages.getString("tunnel.mode.label")), "growx");

		// Direct/Simple
		String gapConstraint = "growx, gapleft " + Phase.INDENT;
		mainPanel.add(modeGroup.getButton(TunnelMode.DIRECT));
		mainPanel.add(new HtmlLabel(formatLabel(Messages.getString("difficulty.simple.label"),
				getWizard().getSimpleModeLabel())), gapConstraint);

		// Multi-hop/Advanced
		mainPanel.add(modeGroup.getButton(TunnelMode.MULTI_HOP));
		mainPanel.add(new HtmlLabel(formatLabel(Messages.getString("difficulty.advanced.label"),
				Messages.getString("tunnel.mode.ssh.info.label"))), gapConstraint);

		return mainPanel;
	}

	/** Formats a label.
	 * @param heading label heading or difficulty
	 * @param text label text
	 * @return label text for display */
	private String formatLabel(final String heading, final String text) {
		// For example, ("Simple", "text") gives "<b>[Simple]</b> text".
		return "<b>[" + heading + "]</b> " + text;
	}

	/** Loads the connection panel.
	 *
	 * @param config connection settings to load */
	@Override
	protected void loadConfig(SshConfig config) {
		modeGroup.setValue(config.getTunnelMode());
	}

	/** Saves the connection panel.
	 * @param config location to receive the connection settings */
	@Override
	protected void saveConfig(SshConfig config) {
		config.setTunnelMode(modeGroup.getValue());
	}

	/** Indicates if the panel always allows the next wizard phase.
	 *
	 * @return {@code true} to allow the wizard to move to the next phase */
	@Override
	protected boolean isSelectionOnly() {
		return true;
	}

	//////
	//
	// State variables
	//
	////

	/** Grouping of options for selecting the tunnel mode */
	private EnumRadioButtonGroup<TunnelMode> modeGroup;
}
