/*
 * Wizard page for multi-hop tunnels. It edits the list of SSH host entries, the host to connect to
 * after leaving the tunnel and, when isPortEnabled allows it, the profiling port through an
 * embedded SshPortPanel. createComponents builds the widgets and buildPanel arranges them.
 * applyConfig fills them from TunnelSettings and saveConfig writes them back. The port panel is
 * added, loaded, saved and validated under the same isPortEnabled check, so it is only touched
 * when it is actually on the page.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.ssh.TunnelSettings;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Page in the SSH tunnel configuration that prompts for the last remote host in a multi-hop tunnel
 * and the profiling port.
 */
public class SshTunnelConfigPanel extends ConnectionPage {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	public static final String EXIT_HOST_KEY = "exitHost";

	/**
	 * Page key passed to the super constructor and to showPhase. It has the same value as
	 * SshTunnelWizard.TUNNEL_CONFIG_KEY.
	 */
	private static final String TUNNEL_KEY = "tunnelConfig";

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	private SshTunnelStepsEditor stepsEditor;

	private JTextField exitHostField;

	private SshPortPanel portPanel;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshTunnelConfigPanel(SshTunnelWizard wizard) {
		super(wizard, TUNNEL_KEY);
		initializeComponents();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	protected String getTitle() {
		return "Configure the SSH tunnel";
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		// The steps editor gets this page as its owner. It calls back showSteps on an invalid
		// entry and reaches the wizard through getConnectionPanel to set the dirty flag.
		stepsEditor = new SshTunnelStepsEditor(this);
		exitHostField = new UndoableTextField();
		exitHostField.setName(EXIT_HOST_KEY);
		portPanel = new SshPortPanel();
	}

	@Override
	protected JPanel buildPanel() {
        // One growing column and one growing row. The steps editor takes the extra space through
        // its own grow constraint.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));

        panel.add(new JLabel("SSH tunnel steps:"));
        panel.add(stepsEditor, "grow");

        // split keeps the label and the exit-host field on one row, and the field's wrap ends that
        // row.
        panel.add(new JLabel("After exiting from the SSH tunnel, connect to:"), "split");
        panel.add(exitHostField, "growx, wrap");

        // Same isPortEnabled check as applyConfig, saveConfig and validateInput, so the port panel
        // is never read or written when it was not added.
        if (isPortEnabled()) {
	        panel.add(portPanel);
        }

        return panel;
    }


    @Override
    protected void applyConfig(TunnelSettings settings) {
    	// The settings' host entries become the list items, and the final host name goes into the
    	// exit-host field.
    	stepsEditor.setItems(settings.getHostEntries());
	    exitHostField.setText(settings.getHostName());

	    if (isPortEnabled()) {
		    portPanel.loadFrom(settings);
	    }
    }

    @Override
    protected void saveConfig(TunnelSettings settings) {
	    // The list entries replace the settings' host entries, and the exit-host text is stored
	    // untrimmed.
	    settings.setHostEntries(stepsEditor.getEntries());
	    settings.setHostName(exitHostField.getText());

	    if (isPortEnabled()) {
		    portPanel.saveTo(settings);
	    }
    }

	/**
	 * Show this page.
	 */
	public void showSteps() {
		showPhase(TUNNEL_KEY);
	}

	/**
	 * Validate the input on this page.
	 */
	@Override
	public boolean validateInput() {
		// Checks run left to right and stop at the first false, so at most one problem is reported
		// per call. The order is: steps (empty or invalid), then exit host, then port (skipped
		// when disabled), then the base page's checks.
		return validateSteps() && Validators.validate(exitHostField, "remote host", this)
				&& (!isPortEnabled() || portPanel.validate(this)) &&
				super.validateInput();
	}

	private boolean validateSteps() {
		// An empty list fails. The page is brought into view first when hidden, so the error shown
		// against the steps editor can be seen.
		if (stepsEditor.getEntries().size() == 0) {
			if(!isShowing()) { // If the page is not showing, show it
				showSteps();
			}
			showError("SSH tunnel entries", stepsEditor);
			return false;
		} else {
			// For a non-empty list, the editor decides whether each entry is valid.
			return stepsEditor.validateEntries();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
