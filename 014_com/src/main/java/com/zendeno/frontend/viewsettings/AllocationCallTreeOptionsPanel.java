package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.OptionsPanel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.config.option.PercentageBase;
import com.zendeno.view.config.option.SizeUnit;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel with widgets for setting up allocation call tree views.
 */
public class AllocationCallTreeOptionsPanel extends OptionsPanel {

    /** Name of the checkbox for cumulating allocations. */
    public static final String CUMULATE_KEY = "cumulateAllocations";

    /**
     * This is also the page that is marked stale when the cumulate mode changes.
     */
    private NoticeComponent<SessionFrame> parentView;
    private boolean cumulative;
    private boolean showViewMode;
    private JCheckBox cumulateBox;
    private AllocationPercentageBar percentBar;
    private RadioButtonGroup<PercentageBase> percentageSelector;
    private RadioButtonGroup<SizeUnit> sizeScaleSelector;

    /**
     * @param parentView parent notice component (used for user's session settings)
     * @param cumulative true if the user's modified settings should be shown
     * @param showViewMode true if the view mode settings like cumulate allocations should be shown
     */
    public AllocationCallTreeOptionsPanel(NoticeComponent<SessionFrame> parentView, boolean cumulative, boolean showViewMode) {
        super(parentView);
        this.parentView = parentView;
        this.cumulative = cumulative;
        this.showViewMode = showViewMode;
        createWidgets();
        layoutPanels();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean save() {
        CumulateSettings config = getSessionSettings();

        boolean cumulate = cumulateBox.isSelected();
        if (cumulate != config.isCumulate()) {
            // Only a SettingsPage has a stale flag. For other parents the view is not told to
            // regenerate.
            if (parentView instanceof SettingsPage) {
                ((SettingsPage)parentView).setStale(true);
            }
            // Written only when it changed, so an unchanged box does not trigger a stale mark.
            config.setCumulate(cumulate);
        }

        // The percentage bar writes into the same CumulateSettings object through
        // getSessionSettings.
        percentBar.applyValues();
        config.setPercentageBase(percentageSelector.getSelectedValue());
        config.setSizeScale(sizeScaleSelector.getSelectedValue());

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void load() {
        CumulateSettings config = getSessionSettings();

        // The checkbox is loaded even when the view mode panel is hidden, so save writes the same
        // value back.
        cumulateBox.setSelected(config.isCumulate());

        percentBar.loadValues();
        percentageSelector.setSelectedValue(config.getPercentageBase());
        sizeScaleSelector.setSelectedValue(config.getSizeScale());
    }

    /**
     * Create UI elements, but don't layout yet.
     */
    private void createWidgets() {
        cumulateBox = new JCheckBox("Cumulate allocations");
        cumulateBox.setName(CUMULATE_KEY);

        percentBar = new AllocationPercentageBar(this::getSessionSettings);

        percentageSelector = new RadioButtonGroup<>(PercentageBase.values());

        sizeScaleSelector = new RadioButtonGroup<>(SizeUnit.values());
    }

    /**
     * Add panels previously created to the enclosing panel.
     */
    private void layoutPanels() {
        if (showViewMode) {
            add(buildViewModePanel());
        }
        add(buildSizePanel());
        add(percentBar);
        add(buildPercentagePanel());
    }

    private JPanel buildSizePanel() {
        JPanel panel = createVerticalPanel("Size Scale");
        sizeScaleSelector.addTo(panel);
        return panel;
    }

    private JPanel buildViewModePanel() {
        JPanel panel = createPanel("View Mode");

        ComponentFactory.addRow(cumulateBox, panel,
            "If selected, allocations are cumulated and include all allocations from the descendant nodes. " +
                "Otherwise, only the self-allocations directly attributed to a node are shown.");
        return panel;
    }

    private JPanel buildPercentagePanel() {
        JPanel panel = createVerticalPanel("Percentage Calculation");
        // The radio group's label is cleared because the titled border already names the section.
        percentageSelector.setLabel("");
        percentageSelector.addTo(panel);
        return panel;
    }

    /**
     * Get allocation record settings for use in view mode.
     * @return either 'normal' or 'modified' call tree settings, based on the <code>cumulative</code> flag
     */
    private CumulateSettings getSessionSettings() {
        // Read anew on every call, so a different session config is always picked up.
        SessionConfig session = parentView.getFrame().getSessionConf();
        if (cumulative) {
            return session.getModifiedCumulateSettings();
        } else {
            return session.getCumulateSettings();
        }
    }
}
