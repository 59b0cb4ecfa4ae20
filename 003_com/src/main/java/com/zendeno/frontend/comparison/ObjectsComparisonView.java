/*
 * Settings page for the objects comparison, built directly on SettingsPage rather than on the
 * comparison base views. It holds a size scale combo, a comparison mode panel and a differences
 * panel. All three read from and write to the objects settings held by the ConfigManager
 * singleton: restoreSettings loads them and applyChanges saves them back.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.LabeledPanels;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.config.view.comparison.ObjectsComparisonSettings;
import com.zendeno.config.view.options.SizeScale;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.settings.ComparisonModePanel;
import com.zendeno.frontend.views.settings.DifferencesPanel;
import com.zendeno.frontend.heapwalker.SettingsPage;

import javax.swing.JPanel;

public class ObjectsComparisonView extends SettingsPage<ComparisonFrame> {

    private EnumComboBox<SizeScale> sizeScaleCombo;
    private ComparisonModePanel modePanel;
    private DifferencesPanel differencesOptions;

    public ObjectsComparisonView(ComparisonFrame parent) {
        super(parent);
        // Help is switched off before initialize runs, and this constructor calls initialize
        // itself.
        setHelpEnabled(false);
        initialize();
    }

    public ObjectsComparisonSettings getObjectSettings() {
        return ConfigManager.getInstance().getOptions().getObjectsSettings();
    }

    @Override
    protected void restoreSettings() {

        // One settings lookup is shared by all three controls, so they load from the same object.
        ObjectsComparisonSettings objectSettings = getObjectSettings();

        sizeScaleCombo.setSelectedValue(objectSettings.getSizeScale());

        differencesOptions.loadFrom(objectSettings);
        modePanel.loadFrom(objectSettings);
    }

    @Override
    protected boolean applyChanges() {

        ObjectsComparisonSettings objectSettings = getObjectSettings();
        // The same single lookup is used for all three saves, mirroring restoreSettings.
        objectSettings.setSizeScale(sizeScaleCombo.getSelectedValue());

        differencesOptions.saveTo(objectSettings);
        modePanel.saveTo(objectSettings);

        // Always reports success, because nothing here rejects the entered values.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        sizeScaleCombo = new EnumComboBox<>(SizeScale.values());
        differencesOptions = new DifferencesPanel(FrontendMessages.getMessage("differences.of.primary.measure.title"),
                FrontendMessages.getMessage("only.show.common.classes.checkbox"));
        modePanel = new ComparisonModePanel();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        setTitle(FrontendMessages.getMessage("objects.comparison.view.settings.title"));

        // Controls are added in the order size scale, comparison mode, differences.
        JPanel p = getContentPanel();

        p.add(LabeledPanels.create(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo));
        p.add(modePanel);
        p.add(differencesOptions);
    }

    @Override
    public ViewSettings getModel() {
        return getObjectSettings();
    }

}
