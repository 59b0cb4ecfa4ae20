/*
 * Dialog that edits the size scale and the class filter of a PrimaryMeasureViewSettings object
 * supplied by the subclass. The constructor hides the header and calls initialize itself. Any
 * overridden method reached from there therefore runs before a subclass constructor body has
 * assigned its own fields. loadSettings and applySettings do not call the superclass versions, and
 * apply always reports success.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.display.units.SizeScale;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

public abstract class AbstractSizeSettingsPanel extends ViewSettingsDialog<FrontendContext> {

    private EnumRadioButtonGroup<SizeScale> sizeScaleCombo;
    /**
     * Loads from and saves to the same measure settings object as the size scale group.
     */
    private ClassFilterPanel extraPanel;

    protected AbstractSizeSettingsPanel(FrontendContext frontend) {
        super(frontend);
        setShowHeader(false);
        initialize();
    }

    public abstract PrimaryMeasureViewSettings getMeasureSettings();

    protected abstract String getTitleText();

    @Override
    protected void loadSettings() {
        PrimaryMeasureViewSettings pmvs = getMeasureSettings();
        sizeScaleCombo.setSelectedItem(pmvs.getSizeScale());
        extraPanel.load(pmvs);
    }

    @Override
    protected boolean applySettings() {
        PrimaryMeasureViewSettings pmvs = getMeasureSettings();
        pmvs.setSizeScale(sizeScaleCombo.getSelectedItem());
        extraPanel.save(pmvs);

        // Reports success unconditionally; neither step here can signal a failure.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        sizeScaleCombo = new EnumRadioButtonGroup<>(SizeScale.values());
        extraPanel = new ClassFilterPanel();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(getTitleText());
        JPanel contentPanel = getContentPanel();
        // The size scale group comes first and the class filter second; subclasses append their
        // panels after these.
        contentPanel.add(PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo));
        contentPanel.add(extraPanel);
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getMeasureSettings();
    }
}
