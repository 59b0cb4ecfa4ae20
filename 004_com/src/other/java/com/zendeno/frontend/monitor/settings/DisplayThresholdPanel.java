/*
 * Titled panel for the call-tree display threshold: a check box that hides calls below a
 * percentage and a text field for that percentage. updateFromConfig copies the config into the
 * controls. applyToConfig validates the controls, writes them back and reports through ApplyResult
 * whether the tree structure changed. The config is fetched from the supplier on every call.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InputField;
import com.welneria.framework.gui.TreeEditSupport;
import com.zendeno.config.view.CallTreeConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DisplayThresholdPanel extends JPanel {

    private Supplier<CallTreeConfig> configSupplier;
    private JCheckBox hideCallsBox;
    private InputField thresholdField;

    public DisplayThresholdPanel(Supplier<CallTreeConfig> configSupplier) {
        this.configSupplier = configSupplier;
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        hideCallsBox = new JCheckBox(FrontendMessages.getMessage("hide.calls.with.less.than.checkbox"));
        thresholdField = SwingLafUtils.bindEnabled(new InputField(5), hideCallsBox);
        thresholdField.setSelectAllOnFocus(true);
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("display.threshold.title"));
        add(hideCallsBox, "split, gapright unrel");
        add(thresholdField);
        add(new JLabel("%"));
        add(new TreeEditSupport(FrontendMessages.getHtml("cpu.call.tree.percentage.threshold",
                "If a display threshold is selected, only methods with a self-time exceeding the configured percentage are shown. " +
                        "Intermediate nodes are shown in cases where they are part of a call sequence which leads to a node " +
                        "with an self-time above the given threshold. Those nodes are indicated by a grayed out icon."),
                new JComponent[]{hideCallsBox, thresholdField}));
    }

    public void updateFromConfig() {
        CallTreeConfig settings = getConfig();
        hideCallsBox.setSelected(settings.isHideBelowThreshold());
        // The float is shown through String.valueOf, so 0.5f appears as "0.5".
        thresholdField.setText(String.valueOf(settings.getThreshold()));
    }

    private CallTreeConfig getConfig() {
        return configSupplier.get();
    }

    /**
     * The field is parsed even when the check box is off, so invalid text blocks applying either
     * way. On a parse failure, a message is shown, the field gets focus and ERROR is returned with
     * nothing written. Otherwise, a stored 1.0 with the text "1" parses equal and does not count
     * as a change, while the text "2" or a toggled check box gives OK_TREE_STRUCTURE_AFFECTED.
     */
    public ApplyResult applyToConfig() {
        CallTreeConfig settings = getConfig();
        boolean structureChanged = false;
        try {
            float threshold = Float.parseFloat(thresholdField.getText());
            if (threshold != settings.getThreshold()) {
                structureChanged = true;
                settings.setThreshold(threshold);
            }
        }
        catch (NumberFormatException ex) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.decimal.number.alert"), null, 0);
            thresholdField.requestFocus();
            return ApplyResult.ERROR;
        }
        if (hideCallsBox.isSelected() != settings.isHideBelowThreshold()) {
            structureChanged = true;
        }
        // Written even when unchanged; only the comparison above decides the result.
        settings.setHideBelowThreshold(hideCallsBox.isSelected());
        return structureChanged ? ApplyResult.OK_TREE_STRUCTURE_AFFECTED : ApplyResult.OK;
    }

    public enum ApplyResult { OK, OK_TREE_STRUCTURE_AFFECTED, ERROR }
}
