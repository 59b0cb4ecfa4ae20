/*
 * Runs a modal edit of one ChartTelemetry's name, unit, scale and stacking. The caller constructs
 * the dialog, calls populate with the telemetry and sets a TelemetryNameRegistry. On confirmation,
 * applySize rejects an empty or already taken name and writes the values back into the telemetry.
 * The inputs are disabled each time the dialog opens for a read-only session.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.ChartUnit;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TelemetryEditDialog extends AbstractDialog {

    /**
     * These keys become the component names set in populate, so the inputs can be located by name.
     */
    public static final String NAME_KEY = "telemetryName";
    public static final String UNIT_KEY = "telemetryUnit";
    public static final String SCALE_KEY = "telemetryScale";
    public static final String STACKED_KEY = "telemetryStacked";

    private JTextField nameField;
    private EnumComboPanel<ChartUnit> unitBox;
    private JSpinner scaleSpinner;
    private JCheckBox stackedCheckBox;

    private ChartTelemetry telemetry;
    /**
     * Dereferenced without a null check in applySize, so setNameValidator must be called before
     * the user confirms.
     */
    private TelemetryNameRegistry nameValidator;

    private FrontendContext frontend;

    public TelemetryEditDialog(Window owner, FrontendContext frontend) {
        super(owner);
        this.frontend = frontend;
        initialize2();
    }

    /**
     * Must be called after construction, because the input components are created during
     * initialization. It must also be called before applySize, which writes back into the
     * telemetry stored here.
     */
    public void populate(ChartTelemetry telemetry) {
        this.telemetry = telemetry;

        nameField.setText(telemetry.getName());
        nameField.setName(NAME_KEY);

        unitBox.setSelectedValue(telemetry.getUnit());
        unitBox.setName(UNIT_KEY);

        scaleSpinner.setValue(telemetry.getScale());
        scaleSpinner.setName(SCALE_KEY);

        stackedCheckBox.setSelected(telemetry.isStacked());
        stackedCheckBox.setName(STACKED_KEY);
    }

    public void setNameValidator(TelemetryNameRegistry nameValidator) {
        this.nameValidator = nameValidator;
    }

    @Override
    protected String getHelpKey() {
        return CustomTelemetriesConfigPanel.TELEMETRIES_TOPIC;
    }

    @Override
    protected String createTitle() {
        return TelemetryMessages.getString("edit.custom.telemetry.title");
    }

    @Override
    protected void createButtons() {
        // The input components are created here, after the base buttons, because createContent and
        // populate both depend on them.
        super.createButtons();

        nameField = new BasePanel();
        unitBox = new EnumComboPanel<ChartUnit>(ChartUnit.values());

        // Scale is a power-of-ten exponent from -9 to 9 in steps of 1, starting at 0. Per the help
        // text, a scale of 2 divides recorded values by 100 and a scale of -2 multiplies them by
        // 100.
        scaleSpinner = new JSpinner(new SpinnerNumberModel(0, -9, 9, 1));
        ((JSpinner.DefaultEditor) scaleSpinner.getEditor()).getTextField().setColumns(2);

        stackedCheckBox = new JCheckBox(TelemetryMessages.getString("stack.all.lines.checkbox"));
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new JLabel(FrontendMessages.getString("name.label")));
        panel.add(nameField, "growx");

        panel.add(new JLabel(TelemetryMessages.getString("unit.label")));
        panel.add(unitBox);

        panel.add(new JLabel(TelemetryMessages.getString("telemetry.scale.label")));
        panel.add(scaleSpinner, "split");
        panel.add(new HelpLabel(TelemetryMessages.getHtml("custom.telemetry.scale", "Factor in powers of 10 to convert from recorded value to displayed value. Set the scale to 0 to take the values as they are recorded. If you enter 1, all values are divided by 10, if you enter -1, all values are multiplied by 10."), scaleSpinner), "wrap para");

        panel.add(stackedCheckBox, "spanx");
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return 500;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected void applySize() {
        String name = nameField.getText().trim();
        // A name that is blank after trimming, such as "   ", is rejected. Focus returns to the
        // name field and the dialog stays open.
        if (name.isEmpty()) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("enter.telemetry.name.alert"), null, JOptionPane.WARNING_MESSAGE);
            nameField.requestFocus();
            return;
        }

        // The trimmed name is checked against the registry. If it is taken, a warning appears and
        // nothing is written.
        if (nameValidator.isNameTaken(name)) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("name.exists.alert"), TelemetryMessages.getString("telemetry.name.exists.message"), JOptionPane.WARNING_MESSAGE);
            nameField.requestFocus();
            return;
        }

        // The telemetry is changed only after both checks pass, and super.applySize runs last.
        telemetry.setName(name);
        telemetry.setUnit(unitBox.getSelectedValue());
        telemetry.setScale((Integer) SwingLafUtils.getSpinnerValue(scaleSpinner));
        telemetry.setStacked(stackedCheckBox.isSelected());

        super.applySize();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Editability is recomputed on every showing, so a session that became read-only since
            // the last opening gets disabled inputs.
            boolean editable = !frontend.getSession().isReadOnly();
            nameField.setEditable(editable);
            unitBox.setEnabled(editable);
            scaleSpinner.setEnabled(editable);
            stackedCheckBox.setEnabled(editable);
        }
        super.setVisible(b);
    }
}
