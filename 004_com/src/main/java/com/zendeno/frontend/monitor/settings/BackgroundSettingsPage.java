/*
 * Adds a background-mode selector on top of SettingsPageBase for views whose config is a
 * BackgroundConfig. Subclasses supply that config and getSettings4 returns it, so the time-axis
 * options and the background mode edit one object. Unlike the graph pages, this constructor does
 * not call initDialog, so a concrete subclass must call it, as ThreadHistorySettingsPage does.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.config.view.BackgroundConfig;
import com.zendeno.config.view.MonitorThresholds;
import com.zendeno.config.view.option.BackgroundMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JPanel;

public abstract class BackgroundSettingsPage extends SettingsPageBase<MainWindow> {
    private EnumComboBox<BackgroundMode> backgroundSelector;

    protected BackgroundSettingsPage(MainWindow mainWindow) {
        super(mainWindow);
    }

    protected abstract BackgroundConfig getBackgroundSettings();

    @Override
    protected void updateControls() {
        super.updateControls();

        BackgroundConfig settings = getBackgroundSettings();
        this.backgroundSelector.setSelectedValue(settings.getBackgroundMode());
    }

    @Override
    protected boolean applyChanges() {
        getBackgroundSettings().setBackgroundMode(backgroundSelector.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        backgroundSelector = new EnumComboBox<BackgroundMode>(BackgroundMode.values());
    }

    /**
     * Does not call super; the base method is empty, so at this level the background row is the
     * only custom panel.
     */
    @Override
    protected void addCustomPanels(JPanel panel) {
        panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("background.title"), backgroundSelector));
    }

    @Override
    protected MonitorThresholds getSettings4() {
        return getBackgroundSettings();
    }
}
