/*
 * Lets the user edit a HotSpotConfig's size scale, plus whatever PrimaryMeasurePanel loads and
 * saves, in a dialog with no apply button. updateControls copies the config into the controls and
 * applyChanges copies them back. Both fetch the config through the abstract getTypedSettings on
 * every call, so they act on whatever object the subclass returns at that moment.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChoice;
import com.welneria.framework.gui.OptionPanels;

import javax.swing.JPanel;

import com.zendeno.backend.viewsettings.ComparisonConfig;
import com.zendeno.backend.viewsettings.HotSpotConfig;
import com.zendeno.backend.viewsettings.options.SizeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public abstract class AbstractHotSpotSettings
        extends AbstractSettingsDialog<MainWindow> {
    /**
     * Offers every SizeScale constant. Created in createComponents, and read or written only by
     * updateControls and applyChanges.
     */
    private EnumChoice<SizeScale> scaleCombo;
    private PrimaryMeasurePanel diffPanel;

    protected AbstractHotSpotSettings(MainWindow frame) {
        super(frame);

        setApplyButtonVisible(false);

        setupDialog();
    }

    public abstract HotSpotConfig getTypedSettings();

    protected abstract String getDialogTitle();

    @Override
    protected void updateControls() {
        // Fetched again on each call rather than cached, so a subclass may return a different
        // config object over time.
        HotSpotConfig config = getTypedSettings();

        scaleCombo.setSelectedValue(config.getSizeScale());

        diffPanel.loadFrom(config);
    }

    @Override
    protected boolean applyChanges() {
        HotSpotConfig config = getTypedSettings();

        config.setSizeScale(scaleCombo.getSelectedValue());

        diffPanel.saveTo(config);

        // Always reports success, because nothing here rejects a selection.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // These are the only assignments of the two fields, so updateControls, applyChanges and
        // buildPanel need createComponents to have run first.
        scaleCombo = new EnumChoice<>(SizeScale.values());

        diffPanel = new PrimaryMeasurePanel();
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        setTitle(getDialogTitle());

        JPanel panel = getContentPanel();

        panel.add(OptionPanels.createChoicePanel(FrontendMessages.getMessage("size.scale.title"), scaleCombo));

        panel.add(diffPanel);
    }

    @Override
    public ComparisonConfig getSettings() {
        return getTypedSettings();
    }
}
