/*
 * Dialog for the allocation hot spots view that edits the session's HistogramSettings. It covers
 * size scale, the allocation options of an AllocationView, the percentage base and the difference
 * column sort order. Every sub-editor works on that same settings object. The AllocationView
 * fetches it through a supplier on each use, while the SortOrderPanel keeps the reference passed
 * at creation. loadSettings and applySettings handle the same four parts in the same order, and
 * apply always reports success. The on-screen order differs: size scale, allocation options,
 * percentage base, sort order.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.views.HistogramSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.display.units.PercentageBase;
import com.zendeno.display.units.SizeScale;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

public class AllocationHotSpotsSettingsPanel extends ConfigurableViewPanel {

    private AllocationView allocationPanel;
    private EnumRadioButtonGroup<PercentageBase> percentageCombo;
    private EnumRadioButtonGroup<SizeScale> sizeScaleCombo;
    private SortOrderPanel sortPanel;

    public AllocationHotSpotsSettingsPanel(FrontendContext frontend) {
        super(frontend);
        setShowHeader(false);
        initialize();
    }

    public HistogramSettings getSettings() {
        return getSession().getHistogramSettings();
    }

    @Override
    protected boolean applySettings() {
        HistogramSettings hss = getSettings();
        // AllocationView obtains the settings through its own supplier, so no object is passed
        // here.
        allocationPanel.save();
        hss.setPercentageBase(percentageCombo.getSelectedItem());
        sortPanel.apply();
        hss.setSizeScale(sizeScaleCombo.getSelectedItem());
        // No step can veto the apply; the result is always true.
        return true;
    }

    @Override
    protected void loadSettings() {
        HistogramSettings hss = getSettings();
        allocationPanel.load();
        percentageCombo.setSelectedItem(hss.getPercentageBase());
        sortPanel.load();
        sizeScaleCombo.setSelectedItem(hss.getSizeScale());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // A method reference rather than an object, so the view asks for the current settings each
        // time it loads or saves.
        allocationPanel = new AllocationView(this::getSettings);
        percentageCombo = new EnumRadioButtonGroup<>(PercentageBase.values());
        sizeScaleCombo = new EnumRadioButtonGroup<>(SizeScale.values());
        // The sort panel keeps this reference for all later load and apply calls.
        sortPanel = new SortOrderPanel(getSettings());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("allocation.hot.spots.view.settings.title"));
        JPanel contentPanel = getContentPanel();
        contentPanel.add(PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo));
        contentPanel.add(allocationPanel);
        contentPanel.add(PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("percentage.calculation.title"), percentageCombo));
        contentPanel.add(sortPanel);
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getSettings();
    }
}
