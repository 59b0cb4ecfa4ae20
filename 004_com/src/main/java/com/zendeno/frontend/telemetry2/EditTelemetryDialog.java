/*
 * Dialog that edits one Telemetry's name, unit, scale and stacking flag. createFields builds the
 * widgets and createMainPanel lays them out in a label and field grid. loadTelemetry keeps the
 * telemetry and copies its values into the widgets. onAccept checks the name, then writes every
 * widget back to the same telemetry object. loadTelemetry and setNameValidator must both be called
 * before the user can accept.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InfoLabel;
import com.welneria.framework.gui.ValueComboBox;
import com.welneria.framework.gui.fields.InputTextField;
import com.zendeno.backend.telemetry.Telemetry;
import com.zendeno.backend.telemetry.TelemetryUnit;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class EditTelemetryDialog extends BaseDialog {

	/**
	 * These keys are set as component names on each loadTelemetry call, not when the widgets are
	 * created.
	 */
	public static final String NAME_KEY = "telemetryName";
	public static final String UNIT_KEY = "telemetryUnit";
	public static final String SCALE_KEY = "telemetryScale";
	public static final String STACKED_KEY = "telemetryStacked";

	private JTextField nameField;
	private ValueComboBox<TelemetryUnit> unitBox;
	private JSpinner scaleSpinner;
	private JCheckBox stackedBox;
	/**
	 * Remains null until loadTelemetry runs; onAccept writes into this same object rather than a
	 * copy.
	 */
	private Telemetry telemetry;
	/**
	 * Has no default; onAccept calls isTaken on it for any non-empty name.
	 */
	private NameValidator nameValidator;

	public EditTelemetryDialog(Window owner) {
		super(owner);
		setupDialog();
	}

	public void loadTelemetry(Telemetry telemetry) {
		this.telemetry = telemetry;
		nameField.setText(telemetry.getName());
		nameField.setName(NAME_KEY);
		unitBox.setSelectedValue(telemetry.getUnit());
		unitBox.setName(UNIT_KEY);
		scaleSpinner.setValue(telemetry.getScale());
		scaleSpinner.setName(SCALE_KEY);
		stackedBox.setSelected(telemetry.isStacked());
		stackedBox.setName(STACKED_KEY);
	}

	public void setNameValidator(NameValidator nameValidator) {
		this.nameValidator = nameValidator;
	}

	@Override
	protected String getHelpId() {
		return ConfigureTelemetriesDialog.HELP_TOPIC;
	}

	@Override
	protected String getDialogTitle() {
		return FrontendMessages.getMessage("edit.telemetry.title");
	}

	@Override
	protected void createFields() {
		super.createFields();
		nameField = new InputTextField();
		unitBox = new ValueComboBox<TelemetryUnit>(TelemetryUnit.values());
		// Integer scale from -9 to 9, starting at 0; two text columns fit the widest value, "-9".
		scaleSpinner = new JSpinner(new SpinnerNumberModel(0, -9, 9, 1));
		((JSpinner.DefaultEditor) scaleSpinner.getEditor()).getTextField().setColumns(2);
		stackedBox = new JCheckBox(FrontendMessages.getMessage("stack.all.lines.checkbox"));
	}

	@Override
	protected JComponent createMainPanel() {
		JPanel contents = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
		contents.add(new JLabel(FrontendMessages.getMessage("name.label")));
		contents.add(nameField, "growx");
		contents.add(new JLabel(FrontendMessages.getMessage("unit.label")));
		contents.add(unitBox);
		contents.add(new JLabel(FrontendMessages.getMessage("telemetry.scale.label")));
		contents.add(scaleSpinner, "split");
		// The info label is tied to the spinner. Its text gives the meaning of the scale: 1
		// divides values by 10 and -1 multiplies them by 10.
		contents.add(new InfoLabel(FrontendMessages.getHtml("custom.telemetry.scale",
				"Factor in powers of 10 to convert from recorded value to displayed value. Set the scale to 0 to take the values as they are recorded. If you enter 1, all values are divided by 10, if you enter -1, all values are multiplied by 10."),
				new JComponent[] { scaleSpinner }), "wrap para");
		contents.add(stackedBox, "spanx");
		return contents;
	}

	@Override
	protected int getPreferredWidth() {
		return 500;
	}

	@Override
	protected int getPreferredHeight() {
		return -1;
	}

	@Override
	protected void onAccept() {
		// The name is trimmed, so "  " counts as empty and " cpu " is checked and stored as "cpu".
		String name = nameField.getText().trim();
		if (name.isEmpty()) {
			DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.telemetry.name.alert"), null, 2);
			nameField.requestFocus();
			return;
		}
		// A duplicate name keeps the dialog from accepting, just like an empty one: focus returns
		// to the field and super.onAccept is never reached.
		if (nameValidator.isTaken(name)) {
			DialogUtil.showMessage(this, FrontendMessages.getMessage("name.exists.alert"),
					FrontendMessages.getMessage("telemetry.name.exists.message"), 2);
			nameField.requestFocus();
			return;
		}
		// The telemetry is changed only after both checks pass, so a rejected accept leaves it
		// untouched.
		telemetry.setName(name);
		telemetry.setUnit(unitBox.getSelectedValue());
		// The cast matches the integer SpinnerNumberModel built in createFields.
		telemetry.setScale((Integer) GuiUtils.commitSpinner(scaleSpinner));
		telemetry.setStacked(stackedBox.isSelected());
		super.onAccept();
	}

}
