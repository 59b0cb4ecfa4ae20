/*
 * Builds the settings page for the call tree comparison by adding a time scale and a size scale
 * combo box to the controls of the comparison settings base class. Both combos are backed by the
 * call tree settings fetched from the ConfigManager singleton. restoreSettings copies the stored
 * scales into them, and applyChanges writes the selections back before delegating. onViewChanged
 * shows the size scale only while the displayed call tree compares a measure in bytes.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.LabeledPanels;
import com.zendeno.agent.probe.structures.ValueUnit;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.config.view.comparison.CallTreeComparisonSettings;
import com.zendeno.config.view.comparison.TreeComparisonSettings;
import com.zendeno.config.view.options.SizeScale;
import com.zendeno.config.view.options.TimeScale;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.comparison.views.calltree.CallTreeComparisonPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ViewComponent;

import javax.swing.JPanel;

public class CallTreeComparisonView extends ComparisonSettingsView {

    private EnumComboBox<TimeScale> timeScaleCombo;
    private EnumComboBox<SizeScale> sizeScaleCombo;
    private JPanel sizeScalePanel;

    public CallTreeComparisonView(ComparisonFrame parent) {
        super(parent);
    }

    @Override
    protected String getSettingsTitle() {
        return FrontendMessages.getMessage("call.tree.comparison.view.settings.title");
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("time.differences.title");
    }

    /**
     * Fetched anew on each call instead of cached, so every read and write reaches the object the
     * options hold at that moment.
     */
    public CallTreeComparisonSettings getCallTreeSettings() {
        return ConfigManager.getInstance().getOptions().getCallTreeSettings();
    }

    @Override
    protected void restoreSettings() {

        super.restoreSettings();

        // The combos must already exist here, so createComponents has to have run before
        // restoreSettings is called.
        timeScaleCombo.setSelectedValue(getCallTreeSettings().getScale());
        sizeScaleCombo.setSelectedValue(getCallTreeSettings().getSizeScale());
    }

    @Override
    protected boolean applyChanges() {

        // Both scales are stored before super.applyChanges is called, so they are kept whatever
        // result the superclass returns.
        getCallTreeSettings().setScale(timeScaleCombo.getSelectedValue());
        getCallTreeSettings().setSizeScale(sizeScaleCombo.getSelectedValue());

        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        timeScaleCombo = new EnumComboBox<>(TimeScale.values());
        sizeScaleCombo = new EnumComboBox<>(SizeScale.values());
    }

    @Override
    protected void addPanels(JPanel p) {

        p.add(LabeledPanels.create(FrontendMessages.getMessage("time.scale.title"), timeScaleCombo));

        // Kept in a field so that onViewChanged can toggle its visibility later.
        sizeScalePanel = LabeledPanels.create(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo);

        p.add(sizeScalePanel);
    }

    @Override
    public void onViewChanged(ViewComponent viewComponent) {

        super.onViewChanged(viewComponent);

        // A null component fails the instanceof test and falls to the else branch, which hides the
        // size scale.
        if (viewComponent instanceof CallTreeComparisonPanel) {

            CallTreeComparisonPanel callTreeComponent = (CallTreeComparisonPanel) viewComponent;

            // the size scale only applies when the compared measure is in bytes
            boolean showSizeScale = callTreeComponent.getViewModel().getMeasure().getUnit() == ValueUnit.BYTES;

            sizeScalePanel.setVisible(showSizeScale);
        } else {
            sizeScalePanel.setVisible(false);
        }
    }

    @Override
    public TreeComparisonSettings getComparisonSettings() {
        return getCallTreeSettings();
    }

    @Override
    public ViewSettings getModel() {
        return getCallTreeSettings();
    }
}
