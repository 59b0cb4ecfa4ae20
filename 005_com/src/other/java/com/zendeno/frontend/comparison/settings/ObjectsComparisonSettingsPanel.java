/*
 * Settings dialog for the objects comparison view. It binds a size scale radio group, a class
 * filter panel and an only-common-classes difference panel to the objects comparison settings from
 * ConfigManager. onShow copies those settings into the three widgets, and shouldShow copies them
 * back in the same order and returns true. Unlike the call stack and hot spot dialogs, it extends
 * ViewSettingsDialog directly and keeps no change flag.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.ClassFilterPanel;
import com.zendeno.frontend.settings3.DifferenceDisplayPanel;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.ObjectsComparisonSettings;
import com.zendeno.display.units.SizeScale;

import javax.swing.JPanel;

public class ObjectsComparisonSettingsPanel extends ViewSettingsDialog<ComparisonFrame> {

    private EnumRadioButtonGroup<SizeScale> sizeScaleComboBox;
    private ClassFilterPanel filterPanel;
    private DifferenceDisplayPanel onlyCommonClassesCheckBox;

    public ObjectsComparisonSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
        setResizableDialog(false);
        initialize();
    }

    public ObjectsComparisonSettings getObjectsSettings() {
        // This is looked up again on each call, so loading and saving both reach the settings
        // object ConfigManager holds at that moment.
        return ConfigManager.getInstance().getAgentSettings().getObjectsComparisonSettings();
    }

    @Override
    protected void onShow() {
        ObjectsComparisonSettings settings = getObjectsSettings();

        sizeScaleComboBox.setValue(settings.getSizeScale());
        onlyCommonClassesCheckBox.load(settings);
        filterPanel.load(settings);
    }

    @Override
    protected boolean shouldShow() {
        ObjectsComparisonSettings settings = getObjectsSettings();

        settings.setSizeScale(sizeScaleComboBox.getValue());
        onlyCommonClassesCheckBox.apply(settings);
        // Class filter choices are written last, after the size scale and the difference options.
        filterPanel.apply(settings);

        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        sizeScaleComboBox = new EnumRadioButtonGroup<SizeScale>(SizeScale.values());
        // The difference panel is titled with the primary measure differences message rather than
        // a time or size specific one.
        onlyCommonClassesCheckBox = new DifferenceDisplayPanel(FrontendMessages.getMessage("differences.of.primary.measure.title"),
                FrontendMessages.getMessage("only.show.common.classes.checkbox"));
        filterPanel = new ClassFilterPanel();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("objects.comparison.view.settings.title"));
        
        // Rows appear in the order they are added: size scale, class filter, then the difference
        // panel.
        JPanel contentPanel = createContentPanel();
        contentPanel.add(ComponentFactory.createLabeledCombo(FrontendMessages.getMessage("size.scale.title"), sizeScaleComboBox));
        contentPanel.add(filterPanel);
        contentPanel.add(onlyCommonClassesCheckBox);
    }

    @Override
    public ViewSettings getSettings() {
        return getObjectsSettings();
    }

}
