/*
 * Hot spot comparison dialog for allocation data: it adds a size scale radio group to the base
 * signature and difference options. Every accessor resolves to the allocation hot spot settings
 * taken from the agent settings of ConfigManager, read again on each call. onShow loads the base
 * widgets first and then the size scale. shouldShow stores the size scale and then lets the base
 * class save and return true.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;
import com.zendeno.settings.view.AllocationHotspotsSettings;
import com.zendeno.display.units.SizeScale;

import javax.swing.JPanel;

public class AllocationHotSpotSettingsPanel extends AbstractHotSpotSettingsPanel {

    private EnumRadioButtonGroup<SizeScale> sizeScaleComboBox;

    public AllocationHotSpotSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
    }

    public AllocationHotspotsSettings getAllocationHotspotsSettings() {
        // This is looked up through the ConfigManager singleton on each call rather than kept in a
        // field.
        return ConfigManager.getInstance().getAgentSettings().getAllocationHotspotsSettings();
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("size.differences.title");
    }
    

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("allocation.hot.spot.comparison.view.settings.title");
    }

    @Override
    protected void onShow() {
        super.onShow();
        AllocationHotspotsSettings settings = getAllocationHotspotsSettings();
        sizeScaleComboBox.setValue(settings.getSizeScale());
    }

    @Override
    protected boolean shouldShow() {
        AllocationHotspotsSettings settings = getAllocationHotspotsSettings();
        // The base shouldShow handles only the signature and difference options, so the size scale
        // is written here before delegating.
        settings.setScale(sizeScaleComboBox.getValue());

        return super.shouldShow();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Built from all SizeScale constants.
        sizeScaleComboBox = new EnumRadioButtonGroup<SizeScale>(SizeScale.values());
    }

    @Override
    protected JPanel getContentPanel() {
        return ComponentFactory.createLabeledCombo(FrontendMessages.getMessage("size.scale.title"), sizeScaleComboBox);
    }

    @Override
    public AbstractSignatureSettings getSignatureSettings() {
        return getAllocationHotspotsSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getAllocationHotspotsSettings();
    }

}
