/*
 * Modal editor for a telemetry's name, chart unit, power-of-ten scale and stacked flag.
 * populateMenuItems loads a TelemetryConfig and sets the component names; initialize checks the
 * name and only then writes all four values back into that same object. A NameScope must be set
 * before confirming, because the duplicate name check calls it.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.EnumComboBoxPanel;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.settings.telemetry.ChartUnit;
import com.zendeno.settings.telemetry.TelemetryConfig;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TelemetryDialog extends AbstractDialog {
    /**
     * These constants become the component names of the four inputs.
     */
    public static final String TELEMETRY_NAME = "telemetryName";
    public static final String TELEMETRY_UNIT = "telemetryUnit";
    public static final String TELEMETRY_SCALE = "telemetryScale";
    public static final String TELEMETRY_STACKED = "telemetryStacked";

    private JTextField nameField;
    private EnumComboBoxPanel<ChartUnit> unitBox;
    private JSpinner scaleSpinner;
    private JCheckBox stackedBox;
    private TelemetryConfig telemetry;
    private NameScope nameChecker;

    public TelemetryDialog(Window windowAncestor) {
        super(windowAncestor);
        initialize2();
    }

    public void populateMenuItems(TelemetryConfig telemetry) {
        // The given config is edited in place when the dialog confirms, so this must be called
        // before it is shown.
        this.telemetry = telemetry;
        nameField.setText(telemetry.getName());
        nameField.setName(TELEMETRY_NAME);
        unitBox.setSelectedItem(telemetry.getUnit());
        unitBox.setName(TELEMETRY_UNIT);
        scaleSpinner.setValue(telemetry.getScale());
        scaleSpinner.setName(TELEMETRY_SCALE);
        stackedBox.setSelected(telemetry.isStacked());
        stackedBox.setName(TELEMETRY_STACKED);
    }

    public void setNameChecker(NameScope nameChecker) {
        this.nameChecker = nameChecker;
    }

    @Override
    protected String getHelpKey() {
        return ConfigureTelemetriesDialog.TELEMETRIES_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "Edit Telemetry";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        nameField = new UndoableTextField();
        unitBox = new EnumComboBoxPanel<ChartUnit>(ChartUnit.values());
        // The scale starts at 0 and goes from -9 to 9 in steps of 1; per the help text, 2 divides
        // recorded values by 100 and -2 multiplies them by 100.
        scaleSpinner = new JSpinner(new SpinnerNumberModel(0, -9, 9, 1));
        ((JSpinner.DefaultEditor) scaleSpinner.getEditor()).getTextField().setColumns(2);
        stackedBox = new JCheckBox("Stack all lines in the telemetry and show an area graph");
    }

    @Override
    protected JComponent computeSize() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new JLabel("Name:"));
        panel.add(nameField, "growx");
        panel.add(new JLabel("Unit:"));
        panel.add(unitBox);
        panel.add(new JLabel("Scale (10^-n):"));
        panel.add(scaleSpinner, "split");
        // The help text is grouped with the spinner, so both sit on the row of the scale label.
        panel.add(new ComponentGroup("Factor in powers of 10 to convert from recorded value to displayed value.<br/>" +
                                     "Set the scale to 0 to take the values as they are recorded. If you enter 1,<br/>" +
                                     "all values are divided by 10, if you enter -1, all values are multiplied by 10.", new JComponent[]{scaleSpinner}), "wrap para");
        panel.add(stackedBox, "spanx");
        return panel;
    }

    @Override
    protected int getDialogWidth() {
        return 500;
    }

    @Override
    protected int getDialogHeight() {
        return -1;
    }

    @Override
    protected void initialize() {
        String name = nameField.getText().trim();
        // Checks run in order, blank name and then taken name. Either failure focuses the field
        // and returns before any value is written.
        if (name.isEmpty()) {
            MessageDialogs.showMessage(this, "Please enter a telemetry name", null, 2);
            nameField.requestFocus();
            return;
        }

        if (nameChecker.isNameTaken(name)) {
            MessageDialogs.showMessage(this, "Name already exists", "A telemetry name with that name already exists. Please choose a different name.", 2);
            nameField.requestFocus();
            return;
        }

        telemetry.setName(name);
        telemetry.setUnit(unitBox.getSelectedItem());
        // The cast holds because the number model was built from int arguments, so its values are
        // Integers.
        telemetry.setScale((Integer) scaleSpinner.getValue());
        telemetry.setStacked(stackedBox.isSelected());
        // super.initialize runs only after every field has been copied back.
        super.initialize();
    }

}
