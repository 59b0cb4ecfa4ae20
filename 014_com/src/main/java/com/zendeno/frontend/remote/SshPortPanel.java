/*
 * Builds a small form that edits the profiling port part of a TunnelSettings object. A radio group
 * picks the ProfilingPortMode, and a label, digit field and default-port button are tied to the
 * MANUAL button through SwingLafUtils.bindToToggleInverted. loadFrom copies the settings' port and
 * mode into the widgets, and saveTo writes them back. validate accepts ATTACH mode without looking
 * at the port and otherwise defers to Validators.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.ssh.ProfilingPortMode;
import com.zendeno.ssh.TunnelSettings;
import com.zendeno.frontend.session2.ErrorReporter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that prompts for the profiling port. The port components are bound to the manual mode button.
 */
public class SshPortPanel extends JPanel {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	public static final String PORT_KEY = "port";

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	private RadioButtonGroup<ProfilingPortMode> modeSelector;
	/**
	 * Holds the port as text. saveTo parses it with Integer.parseInt, so it must hold a valid int
	 * whenever settings are saved.
	 */
	private DigitTextField portField;
	private JButton defaultPortButton;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshPortPanel() {
		// initFields must run first, because layoutComponents adds the components it creates and
		// would otherwise meet null fields.
		initFields();
		layoutComponents();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	private void initFields() {
		modeSelector = new RadioButtonGroup<>(ProfilingPortMode.values());
		portField = new DigitTextField(6);
		portField.setName(PORT_KEY);
		// Default-port button wired to portField and created with the value 8849.
		defaultPortButton = Validators.createDefaultButton(portField, 8849);
	}

	private void layoutComponents() {
		// MigLayout with one column, no insets and a wrap after each cell, so every component
		// added takes its own row unless a constraint splits the row.
		setLayout(new MigLayout("insets 0, wrap", "[]"));

		// The mode radio buttons are installed before the port row, so they sit above it.
		modeSelector.installOn(this);

		// The MANUAL radio button is the toggle that all three port components below are bound to.
		JRadioButton manualBox = modeSelector.labelOf(ProfilingPortMode.MANUAL);

		JLabel label = new JLabel("Profiling port:");
		// "spanx, split" opens one shared row for the label, field and button added next. The left
		// gap of one radio-button width indents that row under the radio buttons.
		add(SwingLafUtils.bindToToggleInverted(label, manualBox), "spanx, split, gapleft " + Dimens.RADIO_BUTTON_WIDTH);

		add(SwingLafUtils.bindToToggleInverted(portField, manualBox));

		add(SwingLafUtils.bindToToggleInverted(defaultPortButton, manualBox));
	}

	public void loadFrom(TunnelSettings settings) {
		// The int port is shown as its decimal text.
		portField.setText(String.valueOf(settings.getPort()));

		modeSelector.setSelected(settings.getSshMode());
	}

	public void saveTo(TunnelSettings settings) {
		// An empty field, or digits beyond int range, makes parseInt throw NumberFormatException.
		settings.setPort(Integer.parseInt(portField.getText()));

		settings.setSshMode(modeSelector.getSelected());
	}

	/**
	 * Validate the profiling port.
	 */
	public boolean validate(ErrorReporter errorContext) {
		// Short-circuits: with ATTACH selected the result is true and the port field is never
		// checked. In any other mode Validators.validate decides and reports problems through
		// errorContext.
		return modeSelector.isSelected(ProfilingPortMode.ATTACH) ||
				Validators.validate(portField, "remote host", errorContext);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
