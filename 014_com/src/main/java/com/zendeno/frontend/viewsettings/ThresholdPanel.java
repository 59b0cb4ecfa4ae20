/*
 * Panel holding the display threshold checkbox and its percentage field, backed by the
 * CallTreeSettings its supplier returns at each call. loadSettings() fills both widgets.
 * applySettings() parses the field, writes any changed values and returns an ApplyResult. That
 * result tells the caller whether the input failed, changed nothing, or changed the threshold
 * value or its on/off state.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.view.CallTreeSettings;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThresholdPanel extends JPanel {

    private Supplier<CallTreeSettings> configSupplier;
    private JCheckBox thresholdCheckBox;
    private DigitTextField thresholdField;

    public ThresholdPanel(Supplier<CallTreeSettings> configSupplier) {
        this.configSupplier = configSupplier;
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        thresholdCheckBox = new JCheckBox("Hide calls with less than ");

        thresholdField = SwingLafUtils.bindEnabled(new DigitTextField(5), thresholdCheckBox);
        thresholdField.setAllowDecimal(true);
        // Capping the maximum size at the preferred size keeps the field from stretching across
        // the row.
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        SwingLafUtils.setTitledBorder(this, "Display Threshold");

        // split keeps the checkbox, the field and the % label in one cell of the single wrapping
        // column.
        add(thresholdCheckBox, "split");
        add(thresholdField);
        add(new JLabel("%"));

        add(new ComponentGroup(
            "If a display threshold is selected, only methods with a " +
                "self-time exceeding the configured percentage are shown. Intermediate nodes are shown in cases " +
                "where they are part of a call sequence which leads to a node with an self-time above the " +
                "given threshold. Those nodes are indicated by a grayed out icon.",
            new JComponent[]{thresholdCheckBox, thresholdField}
        ));
    }

    public void loadSettings() {
        CallTreeSettings config = getConfig();
        thresholdCheckBox.setSelected(config.isUsePercentageThreshold());
        // String.valueOf of a float such as 1.0f gives "1.0", which parses back to the same float,
        // so an unedited field reports no change.
        thresholdField.setText(String.valueOf(config.getPercentageThreshold()));
    }

    private CallTreeSettings getConfig() {
        return configSupplier.get();
    }

    public ApplyResult applySettings() {
        boolean somethingChanged = false;
        CallTreeSettings config = getConfig();
        try {
            // An unparsable entry such as an empty field shows an error, refocuses the field and
            // returns ERROR before anything is written, including the checkbox state.
            float newValue = Float.parseFloat(thresholdField.getText());
            if (newValue != config.getPercentageThreshold()) {
                somethingChanged = true;
                config.setPercentageThreshold(newValue);
            }
        } catch (NumberFormatException e) {
            DialogUtil.showMessage(this, "Please enter a decimal number.", null, JOptionPane.ERROR_MESSAGE);
            thresholdField.requestFocus();
            return ApplyResult.ERROR;
        }
        // This comparison must come before the write below, after which the two values always
        // match. A changed number counts as a change even while the threshold is switched off.
        if (thresholdCheckBox.isSelected() != config.isUsePercentageThreshold()) {
            somethingChanged = true;
        }
        config.setUsePercentageThreshold(thresholdCheckBox.isSelected());
        return somethingChanged ? ApplyResult.OK_TREE_STRUCTURE_AFFECTED : ApplyResult.OK;
    }

    public enum ApplyResult {
        OK,
        OK_TREE_STRUCTURE_AFFECTED,
        ERROR
    }
}
