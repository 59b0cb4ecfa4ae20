/*
 * Panel for the call-tree display threshold: a check box that turns the threshold on and a text
 * field holding the percentage. updateFields copies the stored values into the controls.
 * applyFields parses the field, writes the values back and reports whether anything changed, so
 * callers can tell a change that affects the tree structure from one that does not. Both methods
 * fetch the settings from the supplier on each call.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.InputField;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.view.TraceViewSettings;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DisplayThresholdPanel extends JPanel {
    private Supplier<TraceViewSettings> settingsSupplier;

    private JCheckBox displayThresholdCheckBox;
    private InputField thresholdField;

    public DisplayThresholdPanel(Supplier<TraceViewSettings> settingsSupplier) {
        this.settingsSupplier = settingsSupplier;

        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        displayThresholdCheckBox = new JCheckBox("Hide calls with less than ");

        thresholdField = EditorUiUtils.bindToCheckBox(new InputField(5), displayThresholdCheckBox);
        thresholdField.setSelectAllOnFocus(true);
        // Capping the maximum size at the preferred size keeps the field at its preferred width
        // instead of stretching.
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        EditorUiUtils.setGroupTitle(this, "Display Threshold");

        add(displayThresholdCheckBox, "split");
        add(thresholdField);
        add(new JLabel("%"));
        add(new HelpLabel("If a display threshold is selected, only methods with a self-time exceeding the configured percentage are shown." +
                                                " Intermediate nodes are shown in cases where they are part of a call sequence which leads to" +
                                                " a node with an self-time above the given threshold. Those nodes are indicated by a grayed out icon.", new JComponent[]{displayThresholdCheckBox,
                                                thresholdField}));
    }

    public void updateFields() {
        TraceViewSettings settings = getSettings();

        displayThresholdCheckBox.setSelected(settings.isDisplayThresholdEnabled());
        thresholdField.setText(String.valueOf(settings.getDisplayThreshold()));
    }

    private TraceViewSettings getSettings() {
        return settingsSupplier.get();
    }

    public ApplyResult applyFields() {
        TraceViewSettings settings = getSettings();

        boolean changed = false;
        try {
            // Float.parseFloat trims surrounding whitespace, and empty or non-numeric text throws
            // NumberFormatException into the catch below. Example: text "2.5" with a stored 1.0
            // sets the threshold to 2.5 and marks a change.
            float threshold = Float.parseFloat(thresholdField.getText());

            if (threshold != settings.getDisplayThreshold()) {
                changed = true;

                settings.setDisplayThreshold(threshold);
            }
        } catch (NumberFormatException e) {
            DialogUtil.showMessage(this, "Please enter a decimal number.", null, 0);
            thresholdField.requestFocus();

            // Returning here leaves the enabled flag unwritten, and the threshold was never set,
            // so a parse error changes nothing in the settings.
            return ApplyResult.ERROR;
        }

        if (displayThresholdCheckBox.isSelected() != settings.isDisplayThresholdEnabled()) {
            changed = true;
        }

        // Written every time, even when unchanged; the comparison above only feeds the result.
        settings.setDisplayThresholdEnabled(displayThresholdCheckBox.isSelected());

        // Toggling only the check box with an unchanged number still gives
        // OK_TREE_STRUCTURE_AFFECTED, while identical values give OK.
        return changed ? ApplyResult.OK_TREE_STRUCTURE_AFFECTED : ApplyResult.OK;
    }

    public enum ApplyResult {
        OK, OK_TREE_STRUCTURE_AFFECTED, ERROR
    }
}
